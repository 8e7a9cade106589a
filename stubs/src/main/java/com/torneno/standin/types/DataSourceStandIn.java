// Stands in for the platform's data source registry: the data sources that data stores connect
// to; here the one default data source, "jdbc/Default", which is the program's own database.
package com.torneno.standin.types;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Column;
import com.torneno.common.query.Query;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * The data sources as entity-backed design objects, each row holding the asked columns: id,
 * uuid and name (the data source's key), description (its database and URL), createdAt and
 * modifiedAt. System administrators administer data sources; others view them.
 */
public class DataSourceStandIn implements DataSourceService {
  private static final String DEFAULT_KEY = "jdbc/Default";
  private static final Long DEFAULT_ID = 1L;

  private final DataSource dataSource;
  private final long createdAt = System.currentTimeMillis();
  private String description;

  public DataSourceStandIn(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  private synchronized Object column(String name) {
    switch (name) {
      case "id":
        return DEFAULT_ID;
      case "uuid":
      case "name":
        return DEFAULT_KEY;
      case "description":
        if (description == null) {
          try (Connection c = dataSource.getConnection()) {
            DatabaseMetaData meta = c.getMetaData();
            description = meta.getDatabaseProductName() + " " + meta.getURL();
          } catch (SQLException e) {
            return null;
          }
        }
        return description;
      case "createdAt":
      case "modifiedAt":
        return createdAt;
      default:
        return null;
    }
  }

  private PropertiesSubset select(boolean selected, PagingInfo pagingInfo, List<String> columns) {
    List<Object[]> rows = new ArrayList<>();
    if (selected) {
      rows.add(columns.stream().map(this::column).toArray());
    }
    return new PropertiesSubset(TypeEngine.ROWS.page(rows, pagingInfo), rows.size());
  }

  @Override
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> properties) {
    return select(uuids.contains(DEFAULT_KEY), pagingInfo, properties);
  }

  /**
   * A null id selects every data source.
   */
  @Override
  public PropertiesSubset getColumnsById(Set<Long> ids, PagingInfo pagingInfo, List<String> columns) {
    return select(ids.contains(null) || ids.contains(DEFAULT_ID), pagingInfo, columns);
  }

  @Override
  public PropertiesSubset query(Query query) {
    List<String> columns = query.isProjection() ? query.getProjection().getColumns().stream()
      .map(Column::getField).collect(Collectors.toList()) : List.of("id", "uuid", "name", "description");
    return select(TypeEngine.ROWS.matches(query.getCriteria(), this::column), query.getPagingInfo(), columns);
  }

  @Override
  public Map<Long, String> getUserRoleNames(Set<Long> ids) {
    String role = SpringSecurityContextHelper.getCurrentSecurityContext().isSysAdmin() ? "administrator" : "viewer";
    Map<Long, String> roles = new HashMap<>();
    if (ids.contains(DEFAULT_ID)) {
      roles.put(DEFAULT_ID, role);
    }
    return roles;
  }

  @Override
  public Map<String, Long> getIdsFromUuids(String... uuids) {
    Map<String, Long> ids = new HashMap<>();
    for (String uuid : uuids) {
      if (DEFAULT_KEY.equals(uuid)) {
        ids.put(uuid, DEFAULT_ID);
      }
    }
    return ids;
  }
}
