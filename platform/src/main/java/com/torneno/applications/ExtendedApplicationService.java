package com.torneno.applications;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The application service with what the platform's own code needs beyond the public one.
 */
public interface ExtendedApplicationService extends ApplicationService {
  /** A URL identifier that no application has yet. */
  String getUniqueApplicationUrl();

  /** Creates the application and gives its new id. */
  Long create(Application application) throws PrivilegeException, InvalidApplicationException;
}
