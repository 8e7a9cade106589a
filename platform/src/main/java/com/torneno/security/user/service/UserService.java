package com.torneno.security.user.service;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.type.refs.UserRef;
import com.torneno.type.refs.UserRefImpl;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The users of the primary data source: each user gets a row id on first use, kept in the
 * database's table "app_user", and a uuid derived from the username. The rows are shared by all
 * instances.
 */
public class UserService {
  private static final Map<String, UserRef> BY_USERNAME = new ConcurrentHashMap<>();
  private static final Map<Long, String> USERNAMES = new ConcurrentHashMap<>();
  private static volatile JdbcTemplate rows;

  /**
   * Keeps the users in the given database from now on, each with the id of its row there.
   */
  public static void keepUsersIn(DataSource dataSource) {
    rows = new JdbcTemplate(dataSource);
    rows.execute("CREATE TABLE IF NOT EXISTS app_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(255) NOT NULL UNIQUE)");
    BY_USERNAME.clear();
    USERNAMES.clear();
  }

  public void ensureCurrentUserExists() {
    getUserRef(SpringSecurityContextHelper.getCurrentSecurityContext().getName());
  }

  /**
   * The user in database form, added when new.
   */
  public UserRef getUserRef(String username) {
    return BY_USERNAME.computeIfAbsent(username, name -> {
      long id = rowId(name);
      USERNAMES.put(id, name);
      return new UserRefImpl(id, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString(), name);
    });
  }

  private static long rowId(String username) {
    List<Long> ids = rows.queryForList("SELECT id FROM app_user WHERE username = ?", Long.class, username);
    if (!ids.isEmpty()) {
      return ids.get(0);
    }
    try {
      rows.update("INSERT INTO app_user (username) VALUES (?)", username);
    } catch (DuplicateKeyException e) {
      // another instance added the row meanwhile; read it below
    }
    return rowId(username);
  }

  public Set<UserRef> getUserRefs(Collection<String> usernames) {
    Set<UserRef> refs = new LinkedHashSet<>();
    usernames.forEach(u -> refs.add(getUserRef(u)));
    return refs;
  }

  /**
   * Ids no user has are left out.
   */
  public Map<Long, String> getUsernamesFromIds(Collection<Long> ids) {
    Map<Long, String> usernames = new HashMap<>();
    for (Long id : ids) {
      String username = id == null ? null : USERNAMES.computeIfAbsent(id,
          i -> rows.queryForList("SELECT username FROM app_user WHERE id = ?", String.class, i).stream().findFirst().orElse(null));
      if (username != null) {
        usernames.put(id, username);
      }
    }
    return usernames;
  }
}
