/*
 * Builds one query expression rule for every non-main CDT in the operation context and passes
 * their uuids on to later steps. The constructor reads the lookup and change log templates once.
 * invoke walks the CDT list, fills the matching template through StrSubstitutor, creates each rule
 * with createExpressionRule, and attaches the rule to a rebuilt CdtAndLookupRuleContext. Created
 * rule uuids are kept in expressionRuleUuids, which revert reads to unregister the rules from the
 * application and delete them. invoke has to run before revert, because it records both the uuids
 * and the context that revert returns.
 */
package com.torneno.object.quickapps.operations.shared;

import com.torneno.ix.Type;
import com.torneno.object.quickapps.QuickAppDeleter;
import com.torneno.object.quickapps.QuickAppServices;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.cdt.CdtContext;
import com.torneno.object.quickapps.cdt.CdtData;
import com.torneno.object.quickapps.operations.Operation;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.QuickAppUniqueNameUtils;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.xml.rpc.processor.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.log4j.Logger;

public class CreateDataStoreEntityQueryExpressionOperation implements Operation {
  private static final Logger LOG = Logger.getLogger(CreateDataStoreEntityQueryExpressionOperation.class);
  private static final String CONSTANT_UUID = "ConstantUuid";
  private static final String DATATYPE_QNAME = "DatatypeQName";
  private static final String PLURAL_RECORD_NAME = "PluralRecordName";
  private static final String FIELD_NAME = "FieldName";
  private static final String DESCRIPTION_PREFIX = "Returns all ${FieldName} options for ${PluralRecordName}";
  private static final String CHANGE_DESC = "Returns all activity history for a single record";
  private static final String CHANGE_NAME_ROOT = "_GetActivityByRecord";
  private static final String CHANGE_RECORDID_PARAMETER = "recordId";
  private static final String CHANGE_SEARCHTERM_PARAMETER = "searchTerm";
  private static final String CHANGE_USERFILTER_PARAMETER = "userFilter";
  private static final String SNIPPETS_FOLDER = "snippets";
  private static final String QE_FOLDER = "queryExpression";
  private static final String LOOKUP_EXPRESSION_FILENAME = "lookup.txt";
  private static final String CHANGE_EXPRESSION_FILENAME = "changeLog.txt";
  private final ContentService contentService;
  private final QuickAppDeleter quickAppDeleter;
  private final File templateFilePath;
  private final String lookupTemplate;
  private final String changeTemplate;
  /**
   * Context received by the latest invoke; revert returns it unchanged.
   */
  private OperationContext previousOperationContext;
  /**
   * Uuids of the rules created by the latest invoke, in creation order. This stays null until
   * invoke runs, and revert treats null as nothing to undo.
   */
  @VisibleForTesting
  protected List<String> expressionRuleUuids;


  /**
   * Loads the lookup and change log query expression templates from the quick apps snippets folder.
   */
  public CreateDataStoreEntityQueryExpressionOperation(QuickAppServices services) {
    this.contentService = services.getContentService();
    this.quickAppDeleter = services.getQuickAppDeleter();
    SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    // This has to be assigned before the two template loads below, because
    // loadTemplateStringFromFile resolves file names against this directory.
    this.templateFilePath = config.getQuickAppsPath().toPath().resolve(SNIPPETS_FOLDER).resolve(QE_FOLDER).toFile();
    this.lookupTemplate = loadTemplateStringFromFile(LOOKUP_EXPRESSION_FILENAME);
    this.changeTemplate = loadTemplateStringFromFile(CHANGE_EXPRESSION_FILENAME);
  }

  /**
   * Reads a template as UTF-8 and trims surrounding whitespace. An unreadable file is logged and
   * yields null instead of failing construction, so the template field that receives it stays
   * null.
   */
  private String loadTemplateStringFromFile(String filename) {
    File template = new File(templateFilePath, filename);
    String templateString = null;
    try {
      templateString = FileUtils.readFileToString(template, StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      String message = "Failed to load a quick app control query expression file - " + filename;
      LOG.error(message, e);
    }
    return templateString;
  }

  @Override
  public String getName() {
    return "create data store entity query expression rule";
  }

  @Override
  public OperationContext invoke(OperationContext operationContext) throws Exception {
    try {
      // Recorded first so that revert, called from the catch block below, returns the incoming
      // context.
      this.previousOperationContext = operationContext;
      CdtContext cdtContext = CdtContextFacade.build(operationContext);
      List<CdtAndLookupRuleContext> cdtAndLookupRuleContextList = operationContext.getCdtAndLookupRuleContextList();

      int size = cdtAndLookupRuleContextList.size();
      List<CdtAndLookupRuleContext> newCdtAndLookupRuleContextList = Lists.newArrayListWithCapacity(size);
      // Reset on every call, so revert only removes rules created by this invocation.
      this.expressionRuleUuids = Lists.newArrayListWithCapacity(size);

      // This uuid will get passed via templateKeyValues so the upcoming models can use it.
      String expruleGetActivityByRecordUuid = null;

      for (CdtAndLookupRuleContext cdtAndLookupRuleContext : cdtAndLookupRuleContextList) {
        CdtData cdtData = cdtAndLookupRuleContext.getCdtData();
        CdtData.Category category = cdtData.getCategory();
        if (Objects.equals(category, CdtData.Category.MAIN)) {
          // The main CDT gets no query expression rule.
          continue;
        }
        FreeformRule created;
        // CHANGE CDTs get the activity-history rule with three parameters, and every other
        // non-main category gets a lookup rule without parameters. If no CHANGE CDT is present,
        // the activity uuid stays null and is still passed on as a template value.
        if (Objects.equals(category, CdtData.Category.CHANGE)) {
          created = createChangeExpressionRule(cdtAndLookupRuleContext,
              operationContext,
              cdtContext,
              this.contentService);
          expruleGetActivityByRecordUuid = created.getUuid();
        }
        else {
          created = createLookupExpressionRule(cdtAndLookupRuleContext,
              operationContext,
              cdtContext,
              this.contentService);
        }
        // The incoming context objects are not modified. A copy carrying the created rule goes
        // into the new list, which replaces the old one in the returned context. MAIN entries are
        // skipped above, so they are absent from the new list.
        CdtAndLookupRuleContext newCdtAndLookupRuleContext = CdtAndLookupRuleContext.builder(cdtAndLookupRuleContext)
            .queryExpressionRule(created)
            .build();
        newCdtAndLookupRuleContextList.add(newCdtAndLookupRuleContext);
        this.expressionRuleUuids.add(created.getUuid());
      }
      // All created rules are registered with the application in one call after the loop, so a
      // failure inside the loop happens before any registration.
      operationContext.getApplication()
          .addObjectsByType(com.torneno.ix.Type.CONTENT, this.expressionRuleUuids.toArray(new String[this.expressionRuleUuids.size()]));

      // Indexes 0 and 1 are read by position: the first two non-main entries in list order become
      // the statuses and priorities rules, so the loop must create at least two rules or get
      // throws. For example, with entries MAIN, A, B, CHANGE, index 0 is A's rule and index 1 is
      // B's.
      return OperationContext.builder(operationContext)
          .templateValue(TemplateKeys.GenericKey.EXPRULE_GET_ALL_STATUSES_UUID, expressionRuleUuids.get(0))
          .templateValue(TemplateKeys.GenericKey.EXPRULE_GET_ALL_PRIORITIES_UUID, expressionRuleUuids.get(1))
          .templateValue(TemplateKeys.GenericKey.EXPRULE_GET_ACTIVITY_BY_RECORD, expruleGetActivityByRecordUuid)
          .cdtAndLookupRuleList(newCdtAndLookupRuleContextList)
          .build();
    } catch (Exception e) {
      // Any exception, including a rule creation that fails partway through the loop, deletes the
      // rules created so far before it is rethrown.
      revert(operationContext);
      throw e;
    }
  }

  private FreeformRule createLookupExpressionRule(CdtAndLookupRuleContext cdtAndLookupRuleContext,
      OperationContext operationContext, CdtContext cdtContext, ContentService contentService) throws Exception {
    // Keys are the ${...} placeholder names read by DESCRIPTION_PREFIX and the lookup template.
    Map<String, String> expressionReplaceMap =
        createLookupCdtExpressionReplacementMap(cdtAndLookupRuleContext, cdtContext);

    StrSubstitutor stringReplacer = new StrSubstitutor(expressionReplaceMap);
    String templateToUse = this.lookupTemplate;
    String name = cdtContext.getPrefix() + "_GetAll" + StringUtils.capitalize(cdtAndLookupRuleContext.getQuickAppFieldFacade().getSanitizedForRuleName());
    // Example: the field display name Priority, lowercased by the map, with the plural record name
    // Cases gives "Returns all priority options for Cases".
    String desc = stringReplacer.replace(DESCRIPTION_PREFIX);
    String definition = stringReplacer.replace(templateToUse);

    return createExpressionRule(name, operationContext.getRulesFolderId(), desc, null, definition, contentService);
  }

  private FreeformRule createChangeExpressionRule(CdtAndLookupRuleContext cdtAndLookupRuleContext,
      OperationContext operationContext, CdtContext cdtContext,
      ContentService contentService) throws Exception {

    Map<String, String> expressionReplaceMap =
        createChangeCdtExpressionReplacementMap(cdtAndLookupRuleContext);

    String templateToUse = this.changeTemplate;
    // One change rule name is derived per prefix; for example, prefix CM gives
    // CM_GetActivityByRecord.
    String name = cdtContext.getPrefix() + CHANGE_NAME_ROOT;
    String desc = CHANGE_DESC;

    NamedTypedValue recordIdParam = new NamedTypedValue(CHANGE_RECORDID_PARAMETER, AppianTypeLong.INTEGER);
    NamedTypedValue searchTermParam = new NamedTypedValue(CHANGE_SEARCHTERM_PARAMETER, AppianTypeLong.STRING);
    NamedTypedValue usernameParam = new NamedTypedValue(CHANGE_USERFILTER_PARAMETER, AppianTypeLong.USERNAME);
    // These are passed to setParams in this order: record id as integer, search term as string,
    // user filter as username.
    NamedTypedValue[] parameters = {recordIdParam, searchTermParam, usernameParam};

    StrSubstitutor stringReplacer = new StrSubstitutor(expressionReplaceMap);
    String definition = stringReplacer.replace(templateToUse);

    return createExpressionRule(name, operationContext.getRulesFolderId(), desc, parameters, definition, contentService);
  }

  /**
   * The change template only receives the persisted entity constant's uuid.
   */
  private Map<String, String> createChangeCdtExpressionReplacementMap(CdtAndLookupRuleContext cdtAndLookupRuleContext) {
    Map<String, String> expressionReplaceMap = Maps.newHashMap();
    expressionReplaceMap.put(CONSTANT_UUID, cdtAndLookupRuleContext.getPersistedEntityConstant().getUuid());
    return expressionReplaceMap;
  }

  /**
   * Shares the ConstantUuid key with the change map and adds the datatype qualified name, the
   * lowercased field display name and the record plural name.
   */
  private Map<String, String> createLookupCdtExpressionReplacementMap(CdtAndLookupRuleContext cdtAndLookupRuleContext, CdtContext cdtContext) {
    Map<String, String> expressionReplaceMap = Maps.newHashMap();
    expressionReplaceMap.put(CONSTANT_UUID, cdtAndLookupRuleContext.getPersistedEntityConstant().getUuid());
    expressionReplaceMap.put(DATATYPE_QNAME, cdtAndLookupRuleContext.getCdtData().getDatatype().getQualifiedName().toString());
    expressionReplaceMap.put(FIELD_NAME, cdtAndLookupRuleContext.getQuickAppFieldFacade().getDisplayName().toLowerCase());
    expressionReplaceMap.put(PLURAL_RECORD_NAME, cdtContext.getRecordPluralName());
    return expressionReplaceMap;
  }

  /**
   * Used by both rule kinds, and lookup rules pass null parameters. The object returned by
   * QuickAppUniqueNameUtils is cast back to FreeformRule, and callers read its uuid.
   */
  private static FreeformRule createExpressionRule(String name, Long folderId, String desc, NamedTypedValue[] parameters, String definition, ContentService contentService) throws Exception {
    FreeformRule fr = new FreeformRule();
    fr.setName(name);
    fr.setParent(folderId);
    fr.setDescription(desc);
    fr.setParams(parameters);
    fr.setDefinition(definition);
    fr.setSecurity(14);
    return (FreeformRule) QuickAppUniqueNameUtils.createUniquelyNamedContentObject(contentService, fr,
        com.torneno.core.expr.portable.Type.CONTENT_FREEFORM_RULE);
  }

  /**
   * Touches no content when invoke never ran or created no rules. In every case it returns the
   * context that invoke received, which is null if invoke never ran.
   */
  @Override
  public OperationContext revert(OperationContext operationContext) throws Exception {
    int numberOfCreatedExpressionRule = ( (this.expressionRuleUuids == null) ? 0 : this.expressionRuleUuids.size());
    if (numberOfCreatedExpressionRule > 0) {
      operationContext.getApplication()
          .removeObjectsByType(com.torneno.ix.Type.CONTENT, this.expressionRuleUuids.toArray(new String[this.expressionRuleUuids.size()]));
      // The deleter takes a set, so the list is copied into one.
      Set<String> uuidSet = Sets.newHashSet(this.expressionRuleUuids);
      quickAppDeleter.deleteContent(uuidSet);
    }
    return this.previousOperationContext;
  }

}
