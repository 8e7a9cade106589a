/*
 * Creates a rules folder for the quick app under the configured rules root, secures it for the
 * context's administrator and collaborator groups, and registers it as content on the application.
 * invoke records the created folder's id and UUID in fields, and revert uses those fields to
 * unregister and delete the folder, so revert must run on the same instance that ran invoke. The
 * returned context carries the folder id and exposes the folder UUID as a template value for later
 * operations.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.core.expr.portable.Type;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickApp;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.rules.RulesConfig;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.RulesFolder;
import com.google.common.base.Preconditions;

import java.util.UUID;

public class CreateRulesFolderOperation implements Operation {
  private QuickAppServices services;
  /**
   * Null until the folder has been created; revert skips the delete while it is null.
   */
  private Long folderId;
  private String folderUuid;

  public CreateRulesFolderOperation(final QuickAppServices services) {
    this.services = services;
  }

  @Override
  public String getName() {
    return "create rules folder";
  }

  @Override
  public OperationContext invoke(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to create the rules folder");
    QuickApp quickApp = operationContext.getQuickApp();
    Preconditions.checkState(quickApp != null, "Quickapp is required to create the rules folder");

    ContentService contentService = services.getContentService();

    RulesFolder rulesFolder = new RulesFolder();
    rulesFolder.setName(quickApp.getPrefix() + " Rules and Constants");

    RulesConfig config = ConfigObjectRepository.getConfigObject(RulesConfig.class);
    rulesFolder.setParent(config.getRulesRootId());

    // The random UUID is stored in the field before creation, so if creation throws, revert still
    // has a UUID to unregister; it is overwritten below with the UUID the created object reports.
    folderUuid = UUID.randomUUID().toString();
    rulesFolder.setUuid(folderUuid);
    // The returned object replaces the local one, and its id and UUID are the values recorded
    // below and used by revert.
    rulesFolder = (RulesFolder) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(contentService, rulesFolder, Type.RULE_FOLDER);

    ContentRoleMap roleMap = new ContentRoleMap();
    roleMap.setAdministratorGroups(new Long[] {operationContext.getAdministratorsGroupId()});
    roleMap.setReaderGroups(new Long[] {operationContext.getCollaboratorsGroupId()});
    roleMap.setSecurity(1);
    // Administrators get administrator rights and collaborators reader rights, applied to every
    // version of the folder.
    contentService.setRoleMapForAllVersions(rulesFolder.getId(), roleMap, false);

    folderId = rulesFolder.getId();
    folderUuid = rulesFolder.getUuid();

    application.addObjectsByType(com.torneno.ix.Type.CONTENT, new String[] {folderUuid});

    return OperationContext.builder(operationContext)
        .rulesFolderId(folderId)
        .templateValue(TemplateKeys.GenericKey.FOLDER_RULES_CONSTANTS, folderUuid)
        .build();
  }

  @Override
  public OperationContext revert(final OperationContext operationContext) throws Exception {
    Application application = operationContext.getApplication();
    Preconditions.checkState(application != null, "Application is required to revert the rules folder");

    // The folder is unregistered from the application before it is deleted, and each step runs
    // only if invoke got far enough to set its field.
    if (folderUuid != null) {
      application.removeObjectsByType(com.torneno.ix.Type.CONTENT, new String[] {folderUuid});
    }
    if (folderId != null) {
      services.getContentService().delete(folderId, true);
    }
    // Clears the folder id and template value so later reverted steps no longer see the removed
    // folder.
    return OperationContext.builder(operationContext)
        .rulesFolderId(null)
        .templateValue(TemplateKeys.GenericKey.FOLDER_RULES_CONSTANTS, null)
        .build();
  }
}
