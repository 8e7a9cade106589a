/*
 * Declares the two portal page operations the program uses, reading and deleting a page by id.
 * Each can fail on privilege, on the page or on the user.
 */
package com.torneno.suiteapi.portal;

import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The portal pages.
 */
public interface PageService {
  Page getPage(Long id) throws PrivilegeException, InvalidPageException, InvalidUserException;

  void deletePage(Long id) throws PrivilegeException, InvalidPageException, InvalidUserException;
}
