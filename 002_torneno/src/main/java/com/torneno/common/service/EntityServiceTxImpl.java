package com.torneno.common.service;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.monitoring.MdoMetricName;
import com.torneno.monitoring.MdoMetricsCollector;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.object.locking.NeedsLockValidation;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.security.audit.HasAuditInfo;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.security.changelog.SecurityAuditLogger;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.Id;
import com.torneno.type.Name;
import com.torneno.type.Uuid;
import com.torneno.type.refs.GroupRef;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.UserRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

/**
 * Base service for entities that carry a role map, an id, a name and a string uuid. Each public
 * operation times itself and records one metric, then delegates to a matching "WithoutMetrics"
 * method that subclasses may override. Role maps are kept in database form inside the DAO and in
 * ID form once handed to callers.
 */
public abstract class EntityServiceTxImpl<T extends HasRoleMap & Id<ID> & Name & Uuid<String>, DAO extends GenericDaoWithRoleMap<T, ID>, ID>
		implements EntityService<T, ID> {

	protected final SecurityContextProvider scp;
	private final KdbRdbmsIdBinder binder;
	private final SecurityAuditLogger securityAuditLogger;
	private final DAO dao;
	private DesignObjectLockService designObjectLockService;

	protected final MdoMetricsCollector mdoMetricsCollector;

	/**
	 * Public items are visible to everyone. Other items need the role that the subclass maps to
	 * the get action.
	 */
	private final Function<T, Boolean> isVisibleFunction = item -> {
		if (item.isPublic()) {
			return true;
		}
		return inRequiredRoleFunction(requiredRoleFor(EntityService.Action.get)).apply(item);
	};

	@Deprecated
	protected EntityServiceTxImpl(
		DAO dao,
		SecurityContextProvider scp,
		KdbRdbmsIdBinder binder,
		SecurityAuditLogger securityAuditLogger,
		MdoMetricsCollector mdoMetricsCollector
	) {
		// The lock service is left null here, so getDesignObjectLockService looks it up on first
		// use.
		this(dao, scp, binder, securityAuditLogger, null, mdoMetricsCollector);
	}


	protected EntityServiceTxImpl(
		DAO dao,
		SecurityContextProvider scp,
		KdbRdbmsIdBinder binder, SecurityAuditLogger securityAuditLogger,
		DesignObjectLockService designObjectLockService, MdoMetricsCollector mdoMetricsCollector
	) {
		this.dao = Preconditions.checkNotNull(dao);
		this.scp = scp;
		this.binder = binder;
		this.securityAuditLogger = securityAuditLogger;
		this.designObjectLockService = designObjectLockService;
		this.mdoMetricsCollector = mdoMetricsCollector;
	}

	protected abstract String getMetricSubsystemName();

	protected DAO getDao() {
		return dao;
	}

	/**
	 * The entity is evicted from the DAO before its role map is replaced. This keeps the ID-form
	 * map off the managed instance. Callers must flush any pending changes to the entity before
	 * calling this.
	 */
	protected void externalize(final T r) {
		dao.evict(r);
		// invoke role map translation from database values to IDs
		r.setRoleMap(binder.bindRoleMapFromRdbmsToK(r.getRoleMap(true)));
	}

	protected void internalize(final T r) {
		// before we persist, transform the roleMap to database-based values
		r.setRoleMap(binder.bindRoleMapFromKToRdbms(r.getRoleMap(true)));
	}

	protected abstract Long getTypeId(T entity);

	/**
	 * The bean is looked up lazily and cached, because the deprecated constructor supplies null.
	 */
	private DesignObjectLockService getDesignObjectLockService() {
		if (designObjectLockService == null) {
			designObjectLockService = ApplicationContextHolder.getBean(DesignObjectLockService.class);
		}
		return designObjectLockService;
	}

	/**
	 * Get count of entities
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public long count() {
		// The status becomes true only after the call returns. The metric is recorded in the
		// finally block, so a thrown exception is still recorded, with status false.
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			long count = getDao().count();

			status = true;
			return count;
		} finally {
			// The last flag is false for single-item operations and true for the list and bulk
			// ones.
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "count", status, false);
		}
	}

	/**
	 * Get an entity.
	 * 
	 * @param id The Id of the entity to get.
	 * @return The entity with the given id.
	 * @throws InsufficientPrivilegesException
	 * @throws ObjectNotFoundException
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public T get(final ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			T r = getIdWithoutMetrics(id);

			status = true;
			return r;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "get", status, false);
		}
	}

	/**
	 * Query for entities that match the given Ids if they exist. Note: If an entity is not found, no exception is thrown.
	 * 
	 * @param ids
	 * @return A List of Entities that are visible to the current call context.
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public List<T> get(final Set<ID> ids) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			List<T> objects = getWithoutMetrics(ids);

			status = true;
			return objects;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "get", status, true);
		}
	}

	/**
	 * Gets all of the Entities visible to the current call context.
	 * 
	 * @return A List of Entities
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public List<T> getAll() {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			List<T> all = getAllInternal();
			status = true;
			return all;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "getAll", status, true);
		}
	}

	private List<T> getAllInternal() {
		List<T> allEntities = getDao().getAllWithContext();
		return viewOnlyAndExternalize(allEntities);
	}

	/**
	 * Filters the entities to those the current user can view, externalizing each one that is kept.
	 * 
	 * @param entities
	 * @return The viewable entities
	 */
	private List<T> viewOnlyAndExternalize(List<T> entities) {
		// Each entity is checked on its own, and ensureSufficientPrivileges fetches it again by
		// id. Entities the user may not read are dropped silently instead of failing the whole
		// call.
		List<T> filteredEntities = new ArrayList<>(entities.size());

		for (T entity : entities) {
			try {
				ensureSufficientPrivileges(entity.getId(), requiredRoleFor(EntityService.Action.get));
				filteredEntities.add(entity);
				externalize(entity);
			} catch (InsufficientPrivilegesException insufficient) {
				// The user can't read this entity - skip it.
			}
		}
		return filteredEntities;
	}

	/**
	 * Get a list of entities for the given Ids without a role map or rls rule check.
	 * Not supported here; services that need it must override this method.
	 * 
	 * @param ids
	 * @return A List of Entities
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	@Override
	public List<T> getForIa(final Set<ID> ids) {
		// This always throws. Subclasses that support getForIa must override it.
		throw new UnsupportedOperationException("If the service needs to fetch expressions in stored form, override this method");
	}

	/**
	 * Allows retrieval of a partial set of properties from the objects
	 * Will only return items the user has read access to
	 * @param uuids
	 * 	Set of uuids to filter by
	 * @param pagingInfo
	 * 	Requested page, page size, sort column & sort order
	 * @param propertyNames
	 * 	Properties (columns) that we need to retrieve
	 * @return 
	 * 	Subset of objects retrieved, will only contain the requested property columns. Will be paged 
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;
		
		try {
			PropertiesSubset propertiesSubset = getColumnsByUuidWithoutMetrics(uuids, pagingInfo, propertyNames); 
			
			status = true;
			return propertiesSubset;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "getColumnsByUuid", status, true);
		}
	}

	/**
	 * Get Map of ID versions of objects (no roles) from list of UUIDs.
	 * 
	 * @param uuids
	 */
	@Transactional(readOnly = true)
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	@Override
	public Map<String, ID> getIdsFromUuids(String... uuids) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			Map<String, ID> idsFromUuids = getDao().getIdsFromUuids(uuids);

			status = true;
			return idsFromUuids;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "getIdsFromUuids", status, true);
		}
	}

	/**
	 * Get Map of UUID versions of objects (no roles) from list of IDs.
	 * 
	 * @param ids
	 */
	@Transactional(readOnly = true)
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public Map<ID, String> getUuidsFromIds(ID... ids) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			Map<ID, String> uuidsFromIds = getDao().getUuidsFromIds(ids);

			status = true;
			return uuidsFromIds;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "getUuidsFromIds", status, true);
		}
	}

	/**
	 * Retrieve a set of specific properties from a set of objects, filtered by the provided Query
	 * @param query
	 * 	Wrapper for query with query filters, order by and paging info
	 * @return 
	 * 	Subset of objects retrieved, will only contain the requested property columns. Will be paged 
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public PropertiesSubset query(Query query) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;
		
		try {
			PropertiesSubset propertiesSubset = queryWithoutMetrics(query); 
			
			status = true;
			return propertiesSubset;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.READ, stopwatch, getMetricSubsystemName(), "query", status, true);
		}
	}

	/**
	 * Create a single entity and say who can see it.
	 * 
	 * @param entity
	 * @return The id of the entity created.
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public ID create(final T entity) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			ID id = createWithoutMetrics(entity);

			status = true;
			return id;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.CREATE, stopwatch, getMetricSubsystemName(), "create", status, false);
		}
	}

	/**
	 * Update a single entity.
	 * 
	 * @param entity
	 * @return The updated entity.
	 * @throws InsufficientPrivilegesException
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public T update(final T entity) throws InsufficientPrivilegesException {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			T updatedEntity = updateWithoutMetrics(entity);

			status = true;
			return updatedEntity;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.UPDATE, stopwatch, getMetricSubsystemName(), "update", status, false);
		}
	}

	/**
	 * Delete a single entity.
	 * 
	 * @param id
	 * @throws InsufficientPrivilegesException - if you don't have the role required to delete this entity.
	 * @throws ObjectNotFoundException
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public void delete(final ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			deleteWithoutMetrics(id);
			status = true;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.DELETE, stopwatch, getMetricSubsystemName(), "delete", status, false);
		}
	}

	/**
	 * Deletes all non-system objects
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	@VisibleForTesting
	public void deleteAllNonSystem() {
		// This records no metric and runs no privilege check. The flush makes the deletes reach
		// the database inside this call.
		dao.deleteAllNonSystem();
		dao.flush();
	}

	/**
	 * Deletes ALL internal objects in the database for this type.
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	@VisibleForTesting
	public void deleteAll() {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			deleteAllWithoutMetrics();
			status = true;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.DELETE, stopwatch, getMetricSubsystemName(), "deleteAll", status, true);
		}
	}

	/**
	 * Get a roleMap for an entity.
	 * 
	 * @param id the Id of the entity to get a role map for.
	 * @return The role map for this entity.
	 * @throws ObjectNotFoundException
	 * @throws InsufficientPrivilegesException
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public RoleMap getRoleMap(final ID id) throws ObjectNotFoundException, InsufficientPrivilegesException {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			RoleMap roleMap = getRoleMapWithoutMetrics(id);

			status = true;
			return roleMap;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.SECURITY, stopwatch, getMetricSubsystemName(), "getRoleMap", status, false);
		}
	}

	/**
	 * Set a role map for an item.
	 * 
	 * @param id
	 * @param roleMap
	 * @throws ObjectNotFoundException
	 * @throws InsufficientPrivilegesException
	 */
	@Override
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public void setRoleMap(final ID id, final RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			setRoleMapWithoutMetrics(id, roleMap);
			status = true;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.SECURITY, stopwatch, getMetricSubsystemName(), "setRoleMap", status, false);
		}
	}
	
	/**
	 * Function used to filter items in list by whether user has sufficient access privileges.
	 * 
	 * @param requiredRole The role that is required.
	 * @return true if the user in the calling context has the required role for the item.
	 */
	public Function<T, Boolean> inRequiredRoleFunction(Role requiredRole) {
		// Each call builds a new function that evaluates the role against the item when it is
		// applied.
		return item -> userHasSufficientPrivilegesForItem(item, requiredRole);
	}

	
	/**
	 * Finds the user's role for a specific object
	 * @param item - Item to work out user's role for
	 * @return String with the name of the role of the current user for that object
	 */
	public String getUserRoleName(HasRoleMap item) {
		return dao.getUserRoleName(item); 
	}

	/**
	 * Finds the roles of the user for each provided object from the DB
	 * @param ids - IDs of the items to work out user's role for
	 * @return Map of ids as a key, and strings for each of the user's roles as the value
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	public Map<ID, String> getUserRoleNames(Set<ID> ids) {
		Stopwatch stopwatch = new Stopwatch();
		boolean status = false;

		try {
			// Only items that exist and are visible to the caller are returned, so ids that are
			// missing or hidden get no entry in the map.
			List<T> list = getWithoutMetrics(ids);

			Map<ID, String> idsToUserRoleNames = Maps.newHashMap();
			for(T item : list) {
				ID id = item.getId();

				String userRoleName = getUserRoleName(item);

				// A null role name is replaced by the item's fallback role name, so every returned
				// id maps to a value.
				if (userRoleName != null) {
					idsToUserRoleNames.put(id, userRoleName);
				} else {
					// No role found for the user, so use the item's fallback role
					idsToUserRoleNames.put(id, item.getFallbackRoleName());
				}
			}

			status = true;
			return idsToUserRoleNames;
		} finally {
			mdoMetricsCollector.recordMetric(MdoMetricName.SECURITY, stopwatch, getMetricSubsystemName(), "getUserRoleNames", status, true);
		}
	}
	
	/**
	 * Returns items in list using DAO with context, then externalizing them and applying specified filter function on each item in list.
	 * 
	 * @param ids The ids of the items to fetch.
	 * @param filter Function to apply to each item in list.
	 * @return A list of items in the list having passed the provided filter.
	 */
	@Transactional
	@EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource
	protected List<T> getWithFilter(Set<ID> ids, Function<T, Boolean> filter) {
		// The filter runs before externalize, so it sees the role maps in database form. Rejected
		// items are never converted.
		List<T> list = dao.getWithContext(ids);
		List<T> filtered = filterPrivileged(list, filter);

		for (T t : filtered) {
			externalize(t);			
		}
		return filtered;
	}
	
	/**
	 * Validates the existence of an object
	 * 
	 * @param object
	 * @param identifier
	 * @return the object, if it is not null
	 * @throws ObjectNotFoundException
	 */
	protected T validateExists(T object, Object identifier) throws ObjectNotFoundException {
		if (object == null) {
			throw buildObjectNotFoundException(identifier);
		}
		return object;
	}

	/**
	 * Ensures that the current user has sufficient privileges to perform an operation on the provided entity.
	 * 
	 * @param id id of the object to check
	 * @param requiredRole the role that the user requires to perform the operation.
	 * @throws InsufficientPrivilegesException if the user has insufficient privileges
	 */
	@Transactional
	public void ensureSufficientPrivileges(ID id, Role requiredRole) throws InsufficientPrivilegesException {
		// Sys admins have permission to operate on all objects - so allow this through and don't do any more 
		// checks on the operation
		if (scp.get().isSysAdmin()) {
			return;
		}

		// If no entity has this id, the check passes without throwing. Callers that need the
		// object to exist check that on their own afterwards.
		List<T> items = getDao().getWithContext(Collections.singleton(id));

		if (!items.isEmpty()) {
			String userUuid = scp.get().getUserRef().getUuid();
			checkSufficientPrivilegesForItem(items.get(0), requiredRole, userUuid);
		}
	}

	/**
	 * Ensures that the current user has sufficient privileges to perform an operation on the provided entity.
	 * 
	 * @param id id of the object to check
	 * @param requiredRole the role that the user requires to perform the operation.
	 * @throws InsufficientPrivilegesException if the user has insufficient privileges
	 */
	@Transactional
	public void ensureSufficientPrivileges(ID id, Role requiredRole, Action action) throws InsufficientPrivilegesException {
		// The action is ignored here. Subclasses can override this overload to make the check
		// depend on the action.
		this.ensureSufficientPrivileges(id, requiredRole);
	}
	
	/**
	 * Ensures that the current user has sufficient privileges to perform an operation on the provided item.
	 * 
	 * @param item item to check
	 * @param requiredRole the role that the user requires to perform the operation.
	 * @throws InsufficientPrivilegesException if the user has insufficient privileges
	 */
	protected void ensureSufficientPrivilegesForItem(T item, Role requiredRole) throws InsufficientPrivilegesException {
		// Sys admins have permission to operate on all objects - so allow this through and don't do any more checks on the operation
		if (scp.get().isSysAdmin()) {
			return;
		}
		String userUuid = scp.get().getUserRef().getUuid();
		checkSufficientPrivilegesForItem(item, requiredRole, userUuid);
	}

	protected boolean userHasSufficientPrivilegesForItem(T item, Role requiredRole) {
		String userRoleName = getUserRoleName(item);
		// The item's own role set is passed along because each entity type defines its own roles.
		return Role.hasSufficientPrivileges(userRoleName, requiredRole, item.getRoles());
	}

	/**
	 * Checks if user has sufficient privileges to perform requiredRole perms on item
	 * 
	 * @param item item to check
	 * @param requiredRole the role that the user requires to perform the operation.
	 * @param userUuid uuid of the user, used in the exception
	 * @throws InsufficientPrivilegesException
	 */
	protected void checkSufficientPrivilegesForItem(T item, Role requiredRole, String userUuid)
			throws InsufficientPrivilegesException {
		if (!userHasSufficientPrivilegesForItem(item, requiredRole)) {
			ID id = item.getId();
			throw buildInsufficientPrivilegesException(userUuid, id);
		}
	}

	/**
	 * Checks if a RoleMap contains an assignment of the required role for the current user.  This method assumes that the RoleMap passed in contains ids instead of JSON blobs.
	 * @param roleMap The roleMap, which should be in ID form.
	 * @param requiredRole The role required
	 * @throws InsufficientPrivilegesException
	 */
	protected void checkSufficientPrivilegesInRoleMap(RoleMap roleMap, Role requiredRole) throws InsufficientPrivilegesException {
		// The role map must already be in ID form, because group membership is compared against
		// ID-form group ids. System administrators skip the check.
		if (scp.get().isSysAdmin()) {
			return;
		}
		UserRef userRef = scp.get().getUserRef();
		if (roleMap == null) {
			// Non-administrators are refused when the role map is null. This path passes the
			// username and a null entity id to the exception, while the item checks pass the user
			// uuid and the entity id.
			throw buildInsufficientPrivilegesException(userRef.getUsername(), null);
		}

		// Get the role entry associated with the role being checked
		RoleMapEntry rmEntry = roleMap.getEntriesByRole().get(requiredRole);
		
		// Convert the current user's groups to groupIds and get a set of these groupIds
		Map<Long, GroupRef> kGroupIds = binder.fromRdbmsGroupRefToK(scp.get().getMemberGroupRefs());
		// The current user's group refs are bound to ID form first, so they match the ids stored
		// in the role map entries.
		Set<Long> memberGroupIds = kGroupIds.values().stream().map(Ref::getId).collect(Collectors.toSet());
		
		// If the rolemap entry exists and the user is a member of the role, we're good to return
		if (rmEntry != null && rmEntry.hasPermissionInRole(userRef.getUsername(), memberGroupIds)) {
			return;
		}

		// If we have gotten here, the user has insufficient rights
		throw buildInsufficientPrivilegesException(userRef.getUsername(), null);
	}

	protected abstract InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object entityId);

	protected abstract ObjectNotFoundException buildObjectNotFoundException(final Object identifier);
	
	/**
	 * Filters items in list to return only items deemed "visible" using provided filter; visibility as determined by filter.
	 * @param list List of items to filter
	 * @param filter Function to filter with
	 * @return Items in list filtered by specified filter.
	 */
	protected List<T> filterPrivileged(List<T> list, Function<T, Boolean> filter) {
		// For an empty list the result is an empty list.
		List<T> filtered = Lists.newArrayListWithCapacity(list.size());
		
		// Sys admins have permission to operate on all objects - so allow this through and don't do any more checks on the operation
		if (scp.get().isSysAdmin()) {
			// For system administrators the filter is never applied, and every item is kept in its
			// original order.
			for (T item : list) {
				filtered.add(item);
			}
			return filtered;
		}

		for (T item : list) {
			if (filter.apply(item)) {
				filtered.add(item);
			}
		}
		return filtered;
	}
	
	/***
     * Converts the given action to the role that is required to perform it.  This is a transformation which is responsibility of the concrete service implementation.
     * @param action the action to be performed.
     * @return the corresponding Role for the given Action.
     */
    public abstract Role requiredRoleFor(final Action action);
    
    /**
     * Returns the roles of this object type, used in filtering and permission checks.
     *      
	 * @return A set of roles to filter on for this object
	 */
    protected abstract ImmutableSet<Role> getAllRoles();

    /***
     * Update Auditor roles to the matching Viewer roles, as Auditor roles don't exist on the k side
    **/
    private RoleMap updateAuditorToViewer(RoleMap kRm){
        // The entries are changed in place, so the map passed in is modified as well as the one
        // returned. Any role not listed here is left unchanged.
        for (RoleMapEntry entry : kRm.getEntries()) {
            if (Roles.SITE_AUDITOR.equals(entry.getRole())) {
                entry.setRole(Roles.SITE_VIEWER);
            } else if (Roles.WEB_API_AUDITOR.equals(entry.getRole())) {
                entry.setRole(Roles.WEB_API_VIEWER);
            } else if (Roles.RECORD_TYPE_AUDITOR.equals(entry.getRole())) {
                entry.setRole(Roles.RECORD_TYPE_VIEWER);
            } else if (Roles.REPORT_AUDITOR.equals(entry.getRole())) {
                entry.setRole(Roles.REPORT_VIEWER);
            }
        }
        return RoleMap.builder()
                      .entries(kRm.getEntries())
                      .build();
    }

    /**
     * Privilege filtering is done in the DAO query itself, using the get role and all of this
     * type's roles, rather than entity by entity.
     */
    protected final PropertiesSubset getColumnsByUuidWithoutMetrics(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
		Role requiredRole = requiredRoleFor(Action.get);
		return getDao().getColumnsByUuid(requiredRole, getAllRoles(), uuids, pagingInfo, propertyNames);
	}

	protected PropertiesSubset queryWithoutMetrics(Query query) {
		Role requiredRole = requiredRoleFor(Action.get);
		return getDao().query(requiredRole, getAllRoles(), query);
	}

	protected T updateWithoutMetrics(final T entity) throws InsufficientPrivilegesException {
		// The privilege check comes before the lock check. A user without the update role is
		// refused before any lock lookup.
		ensureSufficientPrivileges(entity.getId(), requiredRoleFor(EntityService.Action.update));

		// Check that design object is not locked before allowing update
		if (entity instanceof NeedsLockValidation && ((NeedsLockValidation) entity).needsLockValidationOnUpdate()) {
			// The lock check runs only for entities that implement NeedsLockValidation and ask for
			// it on update.
			getDesignObjectLockService().validateForLock(entity.getUuid().toString(), scp.get().getName());
		}
		// convert the role map to database values before persisting
		internalize(entity);
		T t = (T) dao.createOrUpdate(entity);
		// The flush must run before externalize, because externalize evicts the instance and the
		// update has to reach the database first.
		dao.flush();
		externalize(t);
		return t;
	}

	/**
	 * No privilege check is made on create. The role map is converted to database form first, so
	 * the creator entry added below sits beside entries that are also in database form.
	 */
	protected ID createWithoutMetrics(final T entity) {
		// convert the role map to database values before creating
		internalize(entity);

		// give the current user the role required for create
		UserRef rdbmsUser = scp.get().getUserRef();
		// The current user is added under the role required for create, so the creator can pass
		// later checks on the object.
		RoleMap rm = RoleMap.builder().from(entity.getRoleMap()).users(requiredRoleFor(EntityService.Action.create), rdbmsUser).build();
		entity.setRoleMap(rm);

		ID id = (ID) dao.create(entity);
		// The entity is converted back after create, so the caller's object holds its role map in
		// ID form again.
		externalize(entity);
		return id;
	}

	protected void deleteWithoutMetrics(final ID id) throws InsufficientPrivilegesException {
		ensureSufficientPrivileges(id, requiredRoleFor(EntityService.Action.delete));
		dao.delete(id);
		// The flush makes the delete reach the database inside this call, so any database error is
		// raised here.
		dao.flush();
	}

	protected void deleteAllWithoutMetrics() {
		dao.deleteAll();
		dao.flush();
	}

	protected List<T> getWithoutMetrics(Set<ID> ids) {
		return getWithFilter(ids, isVisibleFunction);
	}

	/**
	 * The privilege check runs before the existence check. A non-administrator asking for a
	 * missing id passes the check, then gets ObjectNotFoundException from validateExists.
	 */
	protected T getIdWithoutMetrics(final ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
		// Check user has permission to get the Id first
		ensureSufficientPrivileges(id, requiredRoleFor(Action.get));

		T r = dao.get(id);

		final T validatedR = validateExists(r, id);

		externalize(validatedR);

		return validatedR;
	}

	protected RoleMap getRoleMapWithoutMetrics(final ID id) throws ObjectNotFoundException, InsufficientPrivilegesException {
		// Check user has permission to get the roleMap first
		ensureSufficientPrivileges(id, requiredRoleFor(EntityService.Action.getRoleMap), Action.getRoleMap);

		// The entity is read directly from the DAO without externalize, so the role map is
		// converted only here.
		RoleMap rdbmsRm = validateExists(dao.get(id), id).getRoleMap(true);

		RoleMap kRm = binder.bindRoleMapFromRdbmsToK(rdbmsRm);
		// Auditor roles are reported as the matching viewer roles.
		return updateAuditorToViewer(kRm);
	}

	protected void setRoleMapWithoutMetrics(final ID id, final RoleMap roleMap) throws ObjectNotFoundException, InsufficientPrivilegesException {
		setRoleMapWithoutMetrics(id, roleMap, false);
	}

	protected void setRoleMapWithoutMetrics(final ID id, final RoleMap roleMap, final boolean skipAuditInfo) throws ObjectNotFoundException, InsufficientPrivilegesException {
		// Check user has permission to set the roleMap first
		ensureSufficientPrivileges(id, requiredRoleFor(EntityService.Action.setRoleMap), Action.setRoleMap);

		T object = validateExists(dao.get(id), id);

		// A null role map is passed to the DAO as null, without being bound.
		RoleMap rdbmsRm = roleMap == null ? null : binder.bindRoleMapFromKToRdbms(roleMap);
		// The skip flag is set before the DAO call, so that this role-map change can avoid
		// updating the audit fields.
		if (object instanceof HasAuditInfo) {
			((HasAuditInfo) object).getAuditInfo().setSkipAuditUpdate(skipAuditInfo);
		}
		EntityRoleMapUpdateResult updateResult = dao.setRoleMap(object, rdbmsRm);
		// Only a role map update that actually changed something is written to the security audit
		// log. The system flag is always false on this path.
		if (updateResult.hasUpdated()) {
			updateResult.setName(((Name) object).getName());
      updateResult.setObjectUuid((String)((Uuid) object).getUuid());
			updateResult.setIsSystem(false);
			updateResult.setUser(scp.get().getName());
			updateResult.setType(getTypeId(object));
			securityAuditLogger.logUpdate(updateResult);
		}
	}
}
