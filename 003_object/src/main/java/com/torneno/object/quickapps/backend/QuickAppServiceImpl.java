package com.torneno.object.quickapps.backend;

import com.torneno.object.quickapps.cdt.CdtHelper;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * App prefixes are stored upper case and database prefixes lower case, but uniqueness is always
 * checked ignoring case, so "la" and "LA" count as the same prefix.
 */
public class QuickAppServiceImpl implements QuickAppService {

  private static final int MAXIMUM_PREFIX_LENGTH = 5;

  private final QuickAppDao dao;

  /**
   * A prefix may not start with a digit; leading digits are stripped in getUniquePrefix, and an
   * all-digit attempt is replaced by a random one.
   */
  private static final Pattern INVALID_STARTING_CHAR = Pattern.compile("[0-9]");

  public QuickAppServiceImpl(QuickAppDao dao) {
    Objects.requireNonNull(dao);
    this.dao = dao;
  }

  @Override
  @Transactional
  public Long create(QuickApp quickApp) {
    Preconditions.checkArgument(quickApp != null);
    // The app prefix must be computed first because the database prefix starts from it. Each is
    // made unique against its own list, so they can differ: app "LA" with database "la2".
    String appPrefix = getUniqueAppPrefix(quickApp);
    quickApp.setPrefix(appPrefix);
    String dbPrefix = getUniqueDatabasePrefix(appPrefix);
    quickApp.setDatabasePrefix(dbPrefix);

    // With database prefix "la" this gives "qckapp_la_" followed by the reserved table name.
    quickApp.setMainTableName("qckapp_" + dbPrefix + "_" + CdtHelper.ReservedTableName.MAIN.getTableName());
    quickApp.setChangeTableName("qckapp_" + dbPrefix + "_" + CdtHelper.ReservedTableName.CHANGE.getTableName());

    return (Long) dao.create(quickApp);
  }

  /**
   * If the Quick App has a prefix, return it, otherwise generate a potential prefix from the first character of
   * each word in the name.
   */
  private String getInitialPrefixAttempt(QuickApp quickApp) {
    String initialPrefix = quickApp.getPrefix();
    if (StringUtils.isBlank(initialPrefix)) {
      // Only reached when no prefix was given, so the name must be non-null here.
      String sanitizedName = quickApp.getName()
              .trim()
              .replaceAll("[^A-Za-z0-9\\s]", "");
      if (StringUtils.isBlank(sanitizedName)) {
        return null;
      }
      // Runs of whitespace are collapsed so that split yields no empty words, which would fail
      // charAt(0).
      List<String> splitName = Arrays.asList(sanitizedName.replaceAll("\\s+", " ")
              .trim()
              .split("\\s"));

      // One character per word: "Vehicle Fleet Tracker" gives "VFT".
      initialPrefix = splitName.stream()
              .reduce("", (a, b) -> a += b.charAt(0));
    }

    // Applies to a user-given prefix as well as a derived one.
    if (initialPrefix.length() > MAXIMUM_PREFIX_LENGTH) {
      initialPrefix = initialPrefix.substring(0, MAXIMUM_PREFIX_LENGTH);
    }

    return initialPrefix;
  }

  /**
   * Return a unique database prefix for the Quick App - that is, one that isn't used by any other Quick App within the
   * current Appian schema.
   */
  private String getUniqueDatabasePrefix(String initialPrefix) {
    return getUniquePrefix(initialPrefix, getAllDatabasePrefixes()).toLowerCase();
  }

  /**
   * Return an app prefix that is unique from those of other apps, preferably the prefix specified by the current Quick
   * App or one that starts with it. Follows these rules:
   * 1. If the current app already its prefix, keep it; otherwise, for a new app:
   * 2. If the app has a prefix that starts with an alphabetic character, use it
   * 3. If the app has no prefix, use the first character of each word (up to 5 characters)
   * 4. If there are conflicts, attach a serial number to the essential prefix
   * 5. If there are too many, randomly choose one
   */
  private String getUniqueAppPrefix(QuickApp quickApp) {
    String uniquePrefix;

    /* If the Quick App is being updated...
     * 1. Store the previous prefix,
     * 2. Clear it to recompute the best new prefix as usual.
     * 3. If it matches the old prefix, just keep that.
     * 4. If it doesn't, we need be sure we aren't in conflict with any names but the current one. Otherwise we
     *    might change the name when e.g. "la" was better than "la2" (if that was taken previously while editing "la"'s name).
     */
    if (quickApp.getId() != null) {
      String existingPrefix = quickApp.getPrefix();
      quickApp.setPrefix(null);
      String initialPrefix = getInitialPrefixAttempt(quickApp);

      // The comparison is case-sensitive. A mismatch only in case still ends at the same prefix,
      // because the existing one is removed from the list below and the result is uppercased.
      if (initialPrefix != null && initialPrefix.equals(existingPrefix)) {
        return existingPrefix;
      }

      List<String> allOtherPrefixes = getAllPrefixes();
      // Mutates the list returned by the DAO, so that list must be modifiable. Only one exact-case
      // occurrence is removed.
      allOtherPrefixes.remove(existingPrefix);
      uniquePrefix = getUniquePrefix(initialPrefix, allOtherPrefixes);
    } else {
      /* If the Quick App is brand-new */
      String initialPrefix = getInitialPrefixAttempt(quickApp);
      uniquePrefix = getUniquePrefix(initialPrefix, getAllPrefixes());
    }

    return uniquePrefix.toUpperCase();
  }

  /**
   * Using a potential prefix for a Quick App, compute one preferably matching the initial prefix that is unique from
   * other given prefixes. Strategy:
   * 1. Try the initial prefix as given
   * 2. Try with a serial number appended (starting at 2 - we want uniqueness, not a starting serial number of 1)
   * 3. If serial number is too long, shorten the prefix by a character and try again
   * 4. If prefix is empty or consists only of digits, generate it at random
   * @param prefixAttempt prefix computed from initial attempt at computing a prefix for the app
   * @param existingPrefixes all prefixes not considered viable options (those currently in use by other Quick Apps)
   * @return unique (for all the Quick Apps in the full set they were taken from) prefix based initially on the external
   * prefix and scaling accordingly
   */
  private String getUniquePrefix(String prefixAttempt, List<String> existingPrefixes) {
    boolean generateRandom = false;
    // Happens when the name had no letters or digits, so getInitialPrefixAttempt returned null.
    if (Strings.isNullOrEmpty(prefixAttempt)) {
      prefixAttempt = RandomStringUtils.randomAlphabetic(MAXIMUM_PREFIX_LENGTH);
      generateRandom = true;
    } else {
      // "2FA" becomes "FA"; "123" has no valid start and gets a random prefix.
      int validStartingIndex = getFirstValidStartingIndex(prefixAttempt);
      if (validStartingIndex != -1) {
        prefixAttempt = prefixAttempt.substring(validStartingIndex, prefixAttempt.length());
      } else {
        prefixAttempt = RandomStringUtils.randomAlphabetic(MAXIMUM_PREFIX_LENGTH);
        generateRandom = true;
      }
    }

    int nextAttempt = 2;
    String base = prefixAttempt;

    /* try base + serial number until it's unique - the serial number may keep growing, so truncate the base
     * whenever base + serial gets too long.
     * once the base is empty, fall back to random prefixes */
    while (listContainsIgnoreCase(existingPrefixes, prefixAttempt)) {
      if (generateRandom) {
        prefixAttempt = getRandomPrefix();
      } else {
        prefixAttempt = base + nextAttempt;

        // "ABCD9" fits in five characters but "ABCD10" does not. The base is then cut to "ABC" and
        // retried on its own before serials restart at 2.
        if (prefixAttempt.length() > MAXIMUM_PREFIX_LENGTH) {
          // Random prefixes are used only once not even digits alone fit.
          if (base.isEmpty()) {
            generateRandom = true;
          } else {
            base = base.substring(0, base.length() - 1);
            prefixAttempt = base;
            nextAttempt = 2;
          }
        } else {
          nextAttempt++;
        }
      }
    }
    return prefixAttempt;
  }

  /**
   * Return the index of the first valid starting character
   *
   * @param prefixAttempt prefix as computed from initial name
   * @return the index to start the string at, or -1 if the entire string is invalid
   */
  private static int getFirstValidStartingIndex(String prefixAttempt) {
    int prefixAttemptLength = prefixAttempt.length();
    for (int i = 0; i < prefixAttemptLength; i++) {
      if (!INVALID_STARTING_CHAR.matcher(String.valueOf(prefixAttempt.charAt(i)))
              .matches()) {
        return i;
      }
    }
    return -1;
  }

  private static String getRandomPrefix() {
    // Case here does not matter; comparisons ignore case and callers normalise the result.
    return RandomStringUtils.randomAlphabetic(MAXIMUM_PREFIX_LENGTH)
            .toLowerCase();
  }

  @Override
  @Transactional
  public void update(QuickApp quickApp) {
    Preconditions.checkArgument(quickApp != null);
    // Only the app prefix is recomputed. The database prefix and table names on the passed object
    // are left unchanged.
    quickApp.setPrefix(getUniqueAppPrefix(quickApp));
    dao.update(quickApp);
  }

  @Override
  @Transactional
  public QuickApp get(Long id) {
    Preconditions.checkArgument(id != null);
    return get(id, QuickAppDao.View.Full);
  }

  @Override
  @Transactional
  public <T extends QuickAppDescriptor> T get(Long id, QuickAppDao.View view) {
    Preconditions.checkArgument(id != null);
    Preconditions.checkArgument(view != null);
    return dao.get(id, view);
  }

  @Override
  @Transactional
  public QuickApp get(String uuid) {
    Preconditions.checkArgument(uuid != null);
    return get(uuid, QuickAppDao.View.Full);
  }

  @Override
  @Transactional
  public <T extends QuickAppDescriptor> T get(String uuid, QuickAppDao.View view) {
    Preconditions.checkArgument(uuid != null);
    Preconditions.checkArgument(view != null);

    return dao.get(uuid, view);
  }

  @Override
  @Transactional
  public List<QuickAppDescriptor> getAllVisibleDescriptors(PagingInfo pagingInfo) {
    Preconditions.checkArgument(pagingInfo != null);
    return dao.getAllVisibleDescriptors(pagingInfo);
  }

  @Override
  @Transactional
  @VisibleForTesting
  public List<QuickApp> getAll() {
    return dao.getAll();
  }

  @Override
  @Transactional
  public Long countVisible() {
    return dao.countVisible();
  }

  @Override
  @Transactional
  public void delete(Long id) {
    Preconditions.checkArgument(id != null);
    dao.delete(id);
  }

  @Override
  @Transactional
  public void deleteAll() {
    dao.deleteAll();
  }

  /**
   * Return whether the given list of Strings contains the string using a case-insensitive comparison.
   */
  private static boolean listContainsIgnoreCase(List<String> list, String target) {
    for (String str : list) {
      if (str.equalsIgnoreCase(target)) {
        return true;
      }
    }
    return false;
  }

  @Override
  @Transactional
  public List<String> getAllPrefixes() {
    return dao.getAllPrefixes();
  }

  @Override
  @Transactional
  public List<String> getAllDatabasePrefixes() {
    return dao.getAllDatabasePrefixes();
  }

}
