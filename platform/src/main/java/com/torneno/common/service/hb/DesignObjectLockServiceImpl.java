/*
 * Keeps design object locks in a concurrent map from object uuid to lock, so an object has at most
 * one lock at a time. lock takes or renews an object's lock unless a different user holds it. The
 * unlock methods, breakLock and remove drop only the exact lock they read, through a conditional
 * remove, so a lock replaced in the meantime survives. The clear methods and unlockByUiSourceUuid
 * drop every lock that passes their test.
 */
package com.torneno.common.service.hb;

import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.type.cdt.DesignObjectLockDto;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The design object locks, held in memory: at most one per object uuid, by a user, in a session
 * (or none) and possibly for a UI source object; each lock has its own version id.
 */
public class DesignObjectLockServiceImpl implements DesignObjectLockService {
  private static final Logger LOG = Logger.getLogger(DesignObjectLockServiceImpl.class);

  /**
   * Keyed by object uuid; the concurrent map makes compute and the conditional remove atomic for
   * each key.
   */
  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  /**
   * A lock held on a design object.
   */
  static final class Lock extends DesignObjectLockDto {
    private final String userId;
    private final String sessionId;
    private final String uiSourceUuid;
    /**
     * A fresh random id for each lock, so a new lock by the same user on the same object gets a
     * new version and breakLock with the old id fails.
     */
    private final String versionId = UUID.randomUUID().toString();

    Lock(String userId, String sessionId, String uiSourceUuid) {
      this.userId = userId;
      this.sessionId = sessionId;
      this.uiSourceUuid = uiSourceUuid;
    }
  }

  @Override
  public DesignObjectLockDto readLock(String uuid, boolean validateOnly) {
    return locks.get(uuid);
  }

  @Override
  public DesignObjectLockDto lock(String uuid, String userId, String sessionId) {
    return lock(uuid, userId, sessionId, null);
  }

  /**
   * @return the new lock, or null when another user holds one on the object
   */
  @Override
  public DesignObjectLockDto lock(String objectUuid, String userId, String sessionId, String uiSourceUuid) {
    // Runs atomically for the key: another user's lock is kept as it is, while no lock or a lock
    // of the same user is replaced by a new lock with this session, UI source and a new version
    // id.
    Lock lock = locks.compute(objectUuid,
        (uuid, held) -> held != null && !held.userId.equals(userId) ? held : new Lock(userId, sessionId, uiSourceUuid));
    // A lock of another user in the map means the call failed; for example, if user a holds X and
    // user b calls lock(X), compute keeps a's lock and b gets null.
    return lock.userId.equals(userId) ? lock : null;
  }

  @Override
  public boolean unlock(String uuid, String userId) {
    return remove(uuid, l -> l.userId.equals(userId));
  }

  @Override
  public boolean unlockByUiSourceUuid(String uiSourceUuid) {
    // Looks through the locks of all objects; true when at least one was removed.
    return locks.values().removeIf(l -> uiSourceUuid.equals(l.uiSourceUuid));
  }

  @Override
  public boolean unlock(String uuid, String userId, String sessionId) {
    // Sessions compare with Objects.equals, so a lock taken with a null session is released only
    // by a call with a null session.
    return remove(uuid, l -> l.userId.equals(userId) && Objects.equals(l.sessionId, sessionId));
  }

  @Override
  public DesignObjectLockDto breakLock(String uuid, String userId, String versionId) {
    Lock lock = locks.get(uuid);
    // The caller's version id must match, and remove(uuid, lock) fails if the lock was replaced
    // between get and remove, so only the lock the caller saw is broken.
    if (lock != null && lock.versionId.equals(versionId) && locks.remove(uuid, lock)) {
      LOG.info("User " + userId + " broke the lock of " + lock.userId + " on " + uuid);
      return lock;
    }
    return null;
  }

  @Override
  public void clearUserLocks(String userId) {
    locks.values().removeIf(l -> l.userId.equals(userId));
  }

  @Override
  public void clearUserLocksBySessionId(String userId, String sessionId) {
    locks.values().removeIf(l -> l.userId.equals(userId) && Objects.equals(l.sessionId, sessionId));
  }

  @Override
  public void clearLocks() {
    locks.clear();
  }

  /**
   * @throws IllegalStateException when another user holds a lock on the object
   */
  @Override
  public void validateForLock(String uuid, String userId) {
    Lock lock = locks.get(uuid);
    // No lock, or a lock held by the same user, passes.
    if (lock != null && !lock.userId.equals(userId)) {
      throw new IllegalStateException("The design object " + uuid + " is locked by " + lock.userId);
    }
  }

  @Override
  public boolean areAnyObjectsLocked(String... uuids) {
    // Any lock counts here, whoever holds it.
    return Arrays.stream(uuids).anyMatch(locks::containsKey);
  }

  @Override
  public List<String> getLockedUuidsInList(String... uuids) {
    return Arrays.stream(uuids).filter(locks::containsKey).collect(Collectors.toList());
  }

  private boolean remove(String uuid, Predicate<Lock> held) {
    Lock lock = locks.get(uuid);
    // False when there is no lock, the test fails or the lock was replaced after it was read.
    return lock != null && held.test(lock) && locks.remove(uuid, lock);
  }
}
