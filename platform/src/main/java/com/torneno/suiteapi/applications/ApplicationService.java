/*
 * Declares the operations on applications, addressed by numeric id, with lookup also by uuid.
 * Every method declares both PrivilegeException and ApplicationNotFoundException. Actions can
 * change either as part of save or one at a time through addAction and updateAction, which take
 * the owning application's id.
 */
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * Reads and changes applications.
 */
public interface ApplicationService {
  Application getApplication(Long id) throws PrivilegeException, ApplicationNotFoundException;

  Application getApplicationByUuid(String uuid) throws PrivilegeException, ApplicationNotFoundException;

  /** Saves every change made to the application. */
  void save(Application application) throws PrivilegeException, InvalidApplicationException,
    ApplicationNotFoundException, UnavailableApplicationException, InvalidActionException,
    InvalidNavigationItemException;

  void delete(Long id) throws PrivilegeException, ApplicationNotFoundException;

  ApplicationRoleMap getRoleMap(Long id) throws PrivilegeException, ApplicationNotFoundException;

  void setRoleMap(Long id, ApplicationRoleMap roleMap) throws PrivilegeException, ApplicationNotFoundException;

  /**
   * Unlike updateAction, this cannot throw ActionNotFoundException; the new action keeps whatever
   * uuid the ApplicationAction carries, a fresh one when it was built with the three-argument
   * constructor.
   */
  void addAction(Long applicationId, ApplicationAction action) throws PrivilegeException,
    InvalidApplicationException, ApplicationNotFoundException, UnavailableApplicationException,
    InvalidActionException;

  /** Replaces the action that has the given action's uuid. */
  void updateAction(Long applicationId, ApplicationAction action) throws PrivilegeException,
    InvalidApplicationException, ApplicationNotFoundException, UnavailableApplicationException,
    InvalidActionException, ActionNotFoundException;
}
