// Stands in for the portal engine's page service: the pages it holds in memory, read at the start
// from the data file the settings name, and the object queries over them.
package com.torneno.standin.directory;

import com.torneno.common.paging.DictionarySubset;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.selector.Transform;
import com.torneno.object.service.AppianObjectServiceSupport;
import com.torneno.security.auth.SecurityContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidPageException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.portal.Page;
import com.torneno.suiteapi.portal.PageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The portal pages. The setting "pages.file" names a file of one page a line,
 * {@code <name>|<uuid>|<creator>} (uuid and creator may be left out; lines starting with # are
 * skipped); with no such setting there are none. System administrators and a page's creator may
 * delete it.
 */
public class PortalPageService implements PageService, AppianObjectServiceSupport {
  private final Map<Long, ObjectRows.Entry> pages = new ConcurrentSkipListMap<>();
  private final Supplier<SecurityContext> actor;

  PortalPageService(Properties settings, Supplier<SecurityContext> actor) throws IOException {
    this.actor = actor;
    String file = settings.getProperty("pages.file");
    for (String line : file == null ? List.<String>of() : Files.readAllLines(Paths.get(file))) {
      if (!line.isBlank() && !line.startsWith("#")) {
        String[] f = line.split("\\|", -1);
        Long id = pages.size() + 1L;
        pages.put(id, new ObjectRows.Entry(id, f.length > 1 && !f[1].isBlank() ? f[1].trim() : UUID.randomUUID().toString(),
          f[0].trim(), null, f.length > 2 && !f[2].isBlank() ? f[2].trim() : ServiceContextFactory.ADMINISTRATOR));
      }
    }
  }

  @Override
  public Page getPage(Long id) throws InvalidPageException {
    ObjectRows.Entry entry = page(id);
    Page page = new Page();
    page.setId(entry.id);
    page.setName(entry.name);
    return page;
  }

  @Override
  public void deletePage(Long id) throws PrivilegeException, InvalidPageException {
    ObjectRows.Entry entry = page(id);
    SecurityContext sc = actor.get();
    if (!canAdmin(sc, entry)) {
      throw new PrivilegeException(sc.getName(), id, ErrorCode.APPIAN_OBJECT_ERROR, sc.getName() + " may not delete page " + id);
    }
    pages.remove(id);
  }

  @Override
  public DictionarySubset getAppianObjects(Long[] typeIds, String[] uuids, Long[] versionIds, Long[] objectIds,
      Transform[] transforms, PagingInfo pagingInfo, Value value, Criteria criteria, String... properties) {
    SecurityContext sc = actor.get();
    return ObjectRows.select(pages.values().stream().map(p -> p.row(Type.PAGE, "page", canAdmin(sc, p))).collect(Collectors.toList()),
      typeIds, uuids, versionIds, objectIds, pagingInfo, criteria, properties);
  }

  private ObjectRows.Entry page(Long id) throws InvalidPageException {
    ObjectRows.Entry entry = id == null ? null : pages.get(id);
    if (entry == null) {
      throw new InvalidPageException("No page has the id " + id);
    }
    return entry;
  }

  private static boolean canAdmin(SecurityContext sc, ObjectRows.Entry page) {
    return sc.isSysAdmin() || sc.getName().equals(page.creator);
  }
}
