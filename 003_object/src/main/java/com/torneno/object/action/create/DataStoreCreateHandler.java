/*
 * Creates a draft data store from a dictionary carrying a name, an optional description and a data
 * source, and returns the new id typed as a data store. Repository errors are mapped to action
 * exceptions the caller can report, except a duplicate UUID, which is raised as a runtime
 * exception.
 */
package com.torneno.object.action.create;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.exceptions.DuplicateNameException;
import com.torneno.suiteapi.common.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.google.common.base.Optional;

public class DataStoreCreateHandler implements CreateHandler {

  public static final String KEY_NAME = "name";
  public static final String KEY_DESCRIPTION = "description";
  public static final String KEY_DATASOURCE = "dataSource";
  public static final String MSG_PARAM_NOT_UNIQUE = "[%1s] must be unique";

  @Override
  public ObjectSaveResult create(Value<?> value, SelectContext selectContext) throws AppianObjectActionException {

    Dictionary valueDict = (Dictionary)value.getValue();

    String name = (String) valueDict.getValue(KEY_NAME).getValue();
    // Wrapped with fromNullable so a null lookup result simply leaves the config's description
    // unset.
    Optional<Value> description = Optional.fromNullable(valueDict.getValue(KEY_DESCRIPTION));
    String dataSource = (String) valueDict.getValue(KEY_DATASOURCE).getValue();
    // The repository comes from the select context rather than a field, so the handler holds no
    // state and one instance serves every call.
    DataStoreConfigRepository repository = selectContext.findServiceMatch(DataStoreConfigRepository.class);

    PersistedDataStoreConfig dsConfig = new PersistedDataStoreConfigImpl(name, dataSource);
    if (description.isPresent()) {
      dsConfig.setDescription((String)description.get().getValue());
    }

    Long newDsId = null;
    try {
      // createDraft returns the id used in the result; the exceptions below are translated rather
      // than passed through.
      newDsId = repository.createDraft(dsConfig);
    } catch (PrivilegeException e) {
      throw new AppianObjectActionException(ErrorCode.APP_DESIGNER_ACTION_PERMISSION_DENIED);
    } catch (DuplicateNameException e) {
      // The duplicate name is passed along so the error can name it.
      throw new AppianObjectActionException(ErrorCode.DATA_STORE_DUPLICATE_NAME, name);
    } catch (DuplicateUuidException e) {
      // Unlike the two cases above, this is unchecked and so is not turned into an error
      // dictionary by the create action.
      throw new AppianObjectRuntimeException("Could not create data store: duplicate Uuid");
    }

    return new ObjectSaveResult(new TypedValue(AppianTypeLong.DATA_STORE, newDsId));
  }
}
