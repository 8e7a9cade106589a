package com.torneno.object.locking;

import com.torneno.type.cdt.DesignObjectLockDto;

import java.util.List;

/**
 * For locking and unlocking design objects
 */
public interface DesignObjectLockService {
  /**
   * Tries to return a DesignObjectLock with the given uuid.
   *
   * @param uuid The uuid of the design object to get the lock of
   * @param validateOnly Whether the read is only for validation
   * @return The DesignObjectLock if it exists
   */
  DesignObjectLockDto readLock(String uuid, boolean validateOnly);

  /**
   * Tries to lock the design object whose uuid matches the given uuid parameter for the given userId parameter.
   *
   * @param uuid The uuid of the design object to lock
   * @param userId The userId that wants to lock
   * @param sessionId The session id associated with the lock. Null means the lock will not be tied to a session id
   * @return The DesignObjectLock if one could be acquired
   */
  DesignObjectLockDto lock(String uuid, String userId, String sessionId);

  /**
   * Tries to lock the design object whose uuid matches the given uuid parameter for the given userId parameter.
   *
   * @param objectUuid The uuid of the design object to lock
   * @param userId The userId that wants to lock
   * @param sessionId The session id associated with the lock. Null means the lock will not be tied to a session id
   * @param uiSourceUuid The uuid of the UiSource object which wishes to lock
   * @return The DesignObjectLock if one could be acquired
   */
  DesignObjectLockDto lock(String objectUuid, String userId, String sessionId, String uiSourceUuid);

  /**
   * Tries to unlock the one lock held by the given userId,
   * if and only if the lock to unlock is for the object with the given uuid
   *
   * @param uuid The uuid for the lock to unlock
   * @param userId The userId the lock to unlock
   * @return True if a lock was unlocked
   */
  boolean unlock(String uuid, String userId);

  /**
   * Tries to unlock the lock by the given UiSource object's UUID.
   *
   * @param uiSourceUuid the uuid of the UiSource lock to unlock
   * @return true iff a UiSource lock was unlocked
   */
  boolean unlockByUiSourceUuid(String uiSourceUuid);

  /**
   * Tries to unlock the lock held by the given userId, sessionId
   * if and only if the lock to unlock is for the object with the given uuid
   *
   * @param uuid The uuid for the lock to unlock
   * @param userId The userId the lock to unlock
   * @param sessionId The sessionId of the lock to unlock
   * @return True if a lock was unlocked
   */
  boolean unlock(String uuid, String userId, String sessionId);

  /**
   * Tries to break (delete) the lock for the design object with the given uuid.
   *
   * @param uuid The uuid of the object lock to break
   * @param userId The user performing the break-lock action
   * @param versionId The versionId of the object lock to break
   * @return The DesignObjectLock broken, or null if one is not broken
   */
  DesignObjectLockDto breakLock(String uuid, String userId, String versionId);

  /**
   * Delete all locks held by given user
   *
   * @param userId The user whose locks we want to delete
   */
  void clearUserLocks(String userId);

  /**
   * Delete all locks held by given user for a specific session
   *
   * @param userId The user whose locks we want to delete
   * @param sessionId The sessionId used to specifically delete only locks for one given session.
   */
  void clearUserLocksBySessionId(String userId, String sessionId);

  /**
   * Delete all locks
   */
  void clearLocks();

  /**
   * Validate a possible lock using given uuid and user id
   *
   * @param uuid The uuid of object attempting to lock
   * @param userId The id of the user attempting to lock
   */
  void validateForLock(String uuid, String userId);

  /**
   * Check if any of the uuids passed in are locked
   * @param uuids uuid list to check
   *
   * @return true if any are locked, false if not
   */
  boolean areAnyObjectsLocked(String... uuids);

  /**
   * Check which of the uuids passed in are locked, and return those uuids
   *
   * @param uuids uuids to check
   * @return the list of locked uuids
   */
  List<String> getLockedUuidsInList(String... uuids);
}
