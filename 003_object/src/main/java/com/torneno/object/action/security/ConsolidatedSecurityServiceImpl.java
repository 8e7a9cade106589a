/*
 * Reads and writes role maps for mixed object identifiers by grouping each identifier under the
 * RoleMapCollectorAndTransformer registered for its instance type, taken from the map returned by
 * mapProvider. Reads submit one task per transformer that has identifiers to a shared thread pool,
 * running as the caller's identity, then merge the task results into one RoleMapResult. Writes run
 * one transformer after another on the calling thread and append each write result. Removing users
 * is a read followed by a write: the current role map is fetched, users are stripped from it, and
 * it is saved back.
 */
package com.torneno.object.action.security;

import com.torneno.object.AppianObjectServiceThreadPool;
import com.torneno.object.SpringSecurityCallable;
import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.query.ObjectQuerySupportProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link ConsolidatedSecurityService} 
 */
public final class ConsolidatedSecurityServiceImpl implements ConsolidatedSecurityService {
  private static final Logger LOG = Logger.getLogger(ConsolidatedSecurityServiceImpl.class);
  
  private final RoleMapCollectorAndTransformerMapProvider mapProvider;
  private final ServiceContextProvider serviceContextProvider;
  /**
   * Passed to AppianObjectServiceThreadPool when the pool is obtained, on every read.
   */
  private final int providerCount;

  public ConsolidatedSecurityServiceImpl(RoleMapCollectorAndTransformerMapProvider mapProvider, 
      ServiceContextProvider serviceContextProvider, 
      ObjectQuerySupportProvider objectQuerySupportProvider) {
    // Only the provider's count is kept; the provider itself is not retained.
    this(mapProvider, serviceContextProvider, objectQuerySupportProvider.getCount());
  }
  
  public ConsolidatedSecurityServiceImpl(RoleMapCollectorAndTransformerMapProvider mapProvider, 
      ServiceContextProvider serviceContextProvider, 
      int objectQuerySupportProviderCount) {
    this.mapProvider = mapProvider;
    this.serviceContextProvider = serviceContextProvider;
    this.providerCount = objectQuerySupportProviderCount;
  }
  
  @Override
  public RoleMapResult getRoleMaps(Collection<TypedValue> identifiers) {
    // Returns an empty result before the map provider, the identity or the thread pool is touched.
    if (identifiers == null || identifiers.isEmpty()) {
      return new RoleMapResult();
    }
    
    Map<Long, RoleMapCollectorAndTransformer> transformerMap = mapProvider.get();
    // Assign each identifier to the transformer for its type.
    for (TypedValue identifier : identifiers) {
      Long typeId = identifier.getInstanceType();
      // Identifiers whose type has no registered transformer are skipped, so they appear in
      // neither the role maps nor any failure list of the combined result.
      RoleMapCollectorAndTransformer transformer = transformerMap.get(typeId);
      if (transformer != null) {
        transformer.addIdentifier(identifier);
      }
    }
    
    // Collecting the values into a set means a transformer instance registered under several type
    // ids is submitted once, carrying the identifiers of all those types.
    Set<RoleMapCollectorAndTransformer> transformerSet = Sets.newHashSet(transformerMap.values());
    
    List<Future<RoleMapResult>> futureResults = Lists.newArrayListWithCapacity(transformerSet.size());
    // The identity is read once on the calling thread and handed to every SpringSecurityCallable
    // wrapper, so each pooled task runs as that identity.
    String runAs = serviceContextProvider.get().getIdentity().getIdentity();
    
    ExecutorService executorService = AppianObjectServiceThreadPool.getExecutorServicePool(providerCount);
    for (RoleMapCollectorAndTransformer transformer : transformerSet) {
      // Transformers that received no identifiers are not submitted, so a call for one type starts
      // one task.
      if (transformer.hasIdentifiers()) {
        Future<RoleMapResult> futureRoleMapResult = executorService.submit(new SpringSecurityCallable(runAs, 
        		new CollectAndTransformCallable(transformer)));
        futureResults.add(futureRoleMapResult);
      }
    }

    List<RoleMapResult> results = Lists.newArrayListWithCapacity(transformerSet.size());
    // A failed or interrupted task is logged and no partial combined result is returned.
    for (Future<RoleMapResult> futureRoleMapResult : futureResults) {
      try {
        // get blocks until each task finishes, in submission order; the first failing task ends
        // the loop with an exception.
        results.add(futureRoleMapResult.get());
      } catch (InterruptedException | ExecutionException e) {
        if (e instanceof InterruptedException) {
          // The interrupt flag is restored before the failure is wrapped, so callers up the stack
          // can still see the interruption.
          Thread.currentThread().interrupt();
        }
        LOG.error("Failure to obtain security summary rolemaps", e);
        throw new IllegalStateException("Failure to obtain security summary rolemaps", e);
      }
    }
    
    return RoleMapResult.combineRoleMapResults(results);
  }
  
  /**
   * Adapts a transformer's collectAndTransform to Callable so it can be wrapped and submitted to
   * the executor.
   */
  private static class CollectAndTransformCallable implements Callable<RoleMapResult> {
    private RoleMapCollectorAndTransformer transformer;
    public CollectAndTransformCallable(RoleMapCollectorAndTransformer transformer) {
    	this.transformer = transformer;
    }

    @Override
    public RoleMapResult call() 
    throws Exception {
      return transformer.collectAndTransform();
    }
    
  }

  @Override
  public RoleMapWriteResult setRoleMaps(Collection<TypedValue> identifiers, RoleMapDefinitionFacade facade) 
    throws AppianObjectActionException {
    
    // The result is created first so null or empty input returns it with nothing appended.
    RoleMapWriteResult writeResult = new RoleMapWriteResult();
    if (identifiers == null || identifiers.isEmpty()) {
      return writeResult;
    }
      
    Map<Long, RoleMapCollectorAndTransformer> transformerMap = mapProvider.get();
    
    // Assign each identifier to the transformer for its type.
    for (TypedValue identifier : identifiers) {
      
      Long typeId = identifier.getInstanceType();
      RoleMapCollectorAndTransformer transformer = transformerMap.get(typeId);
      
      if (transformer != null) {
        transformer.addIdentifier(identifier);
      }
    }
    
    Set<RoleMapCollectorAndTransformer> transformerSet = Sets.newHashSet(transformerMap.values());
    // A transformer that throws AppianObjectActionException stops the loop; writes already saved
    // by earlier transformers in this loop stay applied.
    for (RoleMapCollectorAndTransformer transformer : transformerSet) {
      if (transformer.hasIdentifiers()) {
        writeResult.append(transformer.reverseTransformAndSave(facade));
      }
    }
    return writeResult;
  }
  
  @Override
  public EquivalentObjectSecurity getEquivalentObjectSecurity(Collection<TypedValue> identifiers) {
    // This shares the rules of getRoleMaps: unknown types are missing from the computed security
    // and failed reads raise an exception.
    return EquivalentObjectSecurity.get(this.getRoleMaps(identifiers));
  }

  @Override
  public RoleMapWriteResult removeUsersFromRoleMap(TypedValue identifier, List<String> usernames)
      throws AppianObjectActionException {
    // The same one-element set is used for the read and the write, so both target the same
    // identifier.
    ImmutableSet<TypedValue> identifierSet = ImmutableSet.of(identifier);
    RoleMapResult roleMapsForIdentifiers = this.getRoleMaps(identifierSet);
    List<RoleMapDefinitionFacade> roleMaps = roleMapsForIdentifiers.getRoleMapDefinitionFacades();
    if (!roleMaps.isEmpty()) {
      // Only the first role map read is used; removeUsers yields the facade that is then written
      // back through setRoleMaps.
      RoleMapDefinitionFacade roleMap = roleMaps.get(0).removeUsers(usernames);
      return this.setRoleMaps(identifierSet, roleMap);
    }
    // Reached when nothing could be read, for example for an identifier whose type has no
    // transformer; no write is attempted.
    return RoleMapWriteResult.getResultWithExpectedSize(0);
  }
}
