/*
 * Loads QuickApps through Hibernate criteria. Each query builds a detached criteria on the entity
 * name under the quickapp alias and adds a restriction or projection. It then runs through the
 * inherited unique-result, paging and counting helpers, or directly on the current session. Loaded
 * entities pass through initialize, which loads the lazy fields collection and each field's
 * configs only when the view asks for fields.
 */
package com.torneno.object.quickapps.backend;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class QuickAppDaoHbImpl extends GenericDaoHbImpl<QuickApp, Long> implements QuickAppDao {

  public static final String QUICKAPP_ALIAS = "quickapp";

  public QuickAppDaoHbImpl(DaoContext daoCtx) {
    super(daoCtx);
  }

  @Override
  public QuickApp get(Long id, View view) {
    return getQuickAppWithRestriction("id", id, view);
  }

  @Override
  public QuickApp get(String uuid, View view) {
    return getQuickAppWithRestriction("uuid", uuid, view);
  }

  @Override
  public List<String> getAllPrefixes() {
    return getAllOfProperty("prefix");
  }

  @Override
  public List<String> getAllDatabasePrefixes() {
    return getAllOfProperty("databasePrefix");
  }

  @Override
  public List<QuickApp> getAll() {
    List<QuickApp> quickApps = super.getAll();
    // Initialization runs app by app after the whole list is fetched, loading every app's fields
    // and every field's configs, so the work grows with both the number of apps and the number of
    // fields.
    quickApps.forEach(qa -> initialize(qa, View.Full));
    return quickApps;
  }

  @Override
  public List<QuickAppDescriptor> getAllVisibleDescriptors(PagingInfo pagingInfo) {
    // Return only the descriptors of visible quickapps
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName(), QUICKAPP_ALIAS);
    // countVisible uses the same hidden-is-false filter, so its count matches the total of the
    // pages listed here.
    dCrit.add(Restrictions.eq("hidden", false));
    List<QuickApp> quickApps = getListByCriteriaAndPagingInfo(dCrit, pagingInfo, false, false);

    List<QuickAppDescriptor> descriptors = new ArrayList<QuickAppDescriptor>(quickApps.size());
    quickApps.stream().forEach(qa -> {
      // The Descriptor view holds no fields, so this call only checks for null and the fields stay
      // lazy on the returned objects.
      initialize(qa, View.Descriptor);
      descriptors.add(qa);
    });

    return descriptors;
  }

  @Override
  public long countVisible() {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName(), QUICKAPP_ALIAS);
    dCrit.add(Restrictions.eq("hidden", false));
    return getCountByCriteria(dCrit);
  }

  // Returns all values of the indicated field
  private List<String> getAllOfProperty(String property) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName(), QUICKAPP_ALIAS);
    // Specify which field to return
    ProjectionList projection = Projections.projectionList();
    // With a single projected property the query returns that column's values, one per row with no
    // distinct, instead of entities; the unchecked cast below holds only for String-typed
    // properties.
    projection.add(Projections.property(property));
    dCrit.setProjection(projection);

    @SuppressWarnings("unchecked")
    List<String> result = (List<String>) dCrit.getExecutableCriteria(getSession()).list();
    return result;
  }

  private QuickApp getQuickAppWithRestriction(String property, Object value, View view) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName(), QUICKAPP_ALIAS);
    dCrit.add(Restrictions.eq(property, value));

    QuickApp quickApp = getUniqueResultByCriteria(dCrit);
    // initialize returns early on null, so a lookup that finds nothing hands null back to the
    // caller.
    initialize(quickApp, view);
    return quickApp;
  }

  // Used to prepopulate a hibernate object with the indicated views options
  private void initialize(QuickApp quickApp, View view) {
    if (quickApp == null) {
      return;
    }

    if (view.loadFields()) {
      List<QuickAppField> fields = quickApp.getFields();
      // The collection is initialized before its elements are iterated, then each field's configs,
      // so both levels are loaded on the returned object.
      Hibernate.initialize(fields);
      fields.stream().forEach(f -> Hibernate.initialize(f.getConfigs()));
    }
  }

}
