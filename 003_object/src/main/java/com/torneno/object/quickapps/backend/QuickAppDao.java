package com.torneno.object.quickapps.backend;

import com.torneno.common.persistence.GenericDao;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.EnumSet;
import java.util.List;

public interface QuickAppDao extends GenericDao<QuickApp, Long> {

  /**
   * Only one lazy group exists; View.loadFields checks whether a view's set contains FIELDS.
   */
  enum Field {
    FIELDS
  }

  // These constants represent specific sets of fields that guarantee they will be initialized
  // In the functions below
  // Note that making any mutations on uninitialized fields on a detached hibernate object will throw an exception
  final class View<T extends QuickAppDescriptor> {
    private final EnumSet<Field> fields;

    private View(EnumSet<Field> fields) {
      this.fields = fields;
    }

    /**
     * Loads no lazy collections, so after detachment only the scalar descriptor properties may be
     * read or changed.
     */
    public static final View<QuickAppDescriptor> Descriptor =  new View<>(EnumSet.noneOf(Field.class));

    public static final View<QuickApp> Full =  new View<>(EnumSet.allOf(Field.class)); // A full view, containing all loadable lazy fields

    /**
     * True only for a view whose set contains FIELDS, which among these constants is Full alone.
     */
    public boolean loadFields() {
      return fields.contains(Field.FIELDS);
    }
  }

  // View and return a QuickApp by its id, prepopulating the passed in fields
  <T extends QuickAppDescriptor> T get(Long id, View view);

  // View and return a QuickApp by its uuid, prepopulating the passed in fields
  <T extends QuickAppDescriptor> T get(String uuid, View view);

  // View the prefix of all QuickApps
  // Note that these prefixes are not prepended by the `qckapp_` namespace
  // Should not be used externally, only to prevent database prefix clashes
  List<String> getAllPrefixes();

  // View the database prefix of all QuickApps
  // Should not be used externally, only to prevent database table clashes
  List<String> getAllDatabasePrefixes();

  // *** USING THE FOLLOWING METHOD RUINS PERFORMANCE. USE WITH CAUTION AND ONLY WHEN FULL QUICKAPPS ARE NEEDED ***
  // Get full QuickApps with everything prepopulated
  List<QuickApp> getAll();

  // Get the descriptors of all visible QuickApps
  List<QuickAppDescriptor> getAllVisibleDescriptors(PagingInfo pagingInfo);

  // Get the number of visible quickapps
  long countVisible();

}
