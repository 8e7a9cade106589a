/*
 * Stand-in for the import/export engine's binding service: binds objects between their uuids and
 * local ids by asking the engines that hold them; it keeps no table of its own.
 */
package com.torneno.standin.ix;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.IdMap;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.Type;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.LocalBindingMap;

import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Binds uuids and local ids through the engines; objects no engine holds are left out.
 */
class IxBinder implements BinderFacade {
  private static final Logger LOG = Logger.getLogger(IxBinder.class);

  private final IxEngines engines;

  IxBinder(IxEngines engines) {
    this.engines = engines;
  }

  @Override
  public LocalBindingMap bind(GlobalIdMap uuids) {
    return bind(uuids, true);
  }

  @Override
  public LocalBindingMap bind(LocalIdMap ids) {
    return bind(ids, false);
  }

  private LocalBindingMap bind(IdMap ids, boolean byUuid) {
    LocalBindingMap bound = new LocalBindingMap();
    ids.iteratorOverNonEmptyCollections().forEachRemaining(e -> {
      Type<?, ?> type = e.getKey();
      IxEngines.Kind kind = engines.kind(type);
      for (Object key : kind == null ? Collections.emptySet() : e.getValue()) {
        try {
          Long id = byUuid ? kind.id(key) : (Long) key;
          Object o = id == null ? null : kind.read(id);
          if (o != null) {
            bound.put(type, byUuid ? key : IxEngines.uuid(o), id, engines.typeId(type, o));
          }
        } catch (Exception ex) {
          LOG.debug("No " + type + " " + key + ": " + ex);
        }
      }
    });
    return bound;
  }
}
