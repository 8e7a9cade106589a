/*
 * Declares the QuickApp operations callers use, with View-taking lookups that match the DAO's.
 * Field facades put QUICKAPPS_DB_NAMESPACE before the lowercased database prefix, so a prefix "Hr"
 * gives table names starting "qckapp_hr_".
 */
package com.torneno.object.quickapps.backend;

import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;

public interface QuickAppService {
  public static final String QUICKAPPS_DB_NAMESPACE = "qckapp_";

  Long create(QuickApp quickApp);

  void update(QuickApp quickApp);

  QuickApp get(Long id);

  <T extends QuickAppDescriptor> T get(Long id, QuickAppDao.View includedView);

  QuickApp get(String uuid);

  <T extends QuickAppDescriptor> T get(String uuid, QuickAppDao.View includedView);

  List<QuickApp> getAll();

  Long countVisible();

  List<QuickAppDescriptor> getAllVisibleDescriptors(PagingInfo pagingInfo);

  void delete(Long id);

  void deleteAll();

  List<String> getAllPrefixes();

  List<String> getAllDatabasePrefixes();
}
