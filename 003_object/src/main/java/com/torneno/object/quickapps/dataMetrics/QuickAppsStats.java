/*
 * Holds an immutable summary of quick app usage: how many apps exist, how many were measured, and
 * for records and activity entries the average, minimum and maximum. The only way to create it is
 * the nested builder, because the constructor is private. The builder works out the figures as
 * soon as each raw count list is passed in, and build copies whatever state the builder holds at
 * that moment.
 */
package com.torneno.object.quickapps.dataMetrics;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

public final class QuickAppsStats {

  private final Integer numberOfQuickApps;
  /**
   * This can be lower than numberOfQuickApps when some apps could not be measured.
   */
  private final Integer numberOfQuickAppsInMetrics;
  /**
   * The average is kept as preformatted text with two decimals, for example "12.50", not as a
   * number.
   */
  private final String avgNumberOfRecords;
  private final Integer minNumberOfRecords;
  private final Integer maxNumberOfRecords;
  private final String avgNumberOfActivityEntries;
  private final Integer minNumberOfActivityEntries;
  private final Integer maxNumberOfActivityEntries;

  private QuickAppsStats(
      Integer numberOfQuickApps,
      Integer numberOfQuickAppsInMetrics,
      String avgNumberOfRecords,
      Integer minNumberOfRecords,
      Integer maxNumberOfRecords,
      String avgNumberOfActivityEntries,
      Integer minNumberOfActivityEntries,
      Integer maxNumberOfActivityEntries) {
    this.numberOfQuickApps = numberOfQuickApps;
    this.numberOfQuickAppsInMetrics = numberOfQuickAppsInMetrics;
    this.avgNumberOfRecords = avgNumberOfRecords;
    this.minNumberOfRecords = minNumberOfRecords;
    this.maxNumberOfRecords = maxNumberOfRecords;
    this.avgNumberOfActivityEntries = avgNumberOfActivityEntries;
    this.minNumberOfActivityEntries = minNumberOfActivityEntries;
    this.maxNumberOfActivityEntries = maxNumberOfActivityEntries;
  }

  public Integer getNumberOfQuickApps() {
    return numberOfQuickApps;
  }

  public Integer getNumberOfQuickAppsInMetrics() {
    return numberOfQuickAppsInMetrics;
  }

  public String getAvgNumberOfRecords() {
    return avgNumberOfRecords;
  }

  public Integer getMinNumberOfRecords() {
    return minNumberOfRecords;
  }

  public Integer getMaxNumberOfRecords() {
    return maxNumberOfRecords;
  }

  public String getAvgNumberOfActivityEntries() {
    return avgNumberOfActivityEntries;
  }

  public Integer getMinNumberOfActivityEntries() {
    return minNumberOfActivityEntries;
  }

  public Integer getMaxNumberOfActivityEntries() {
    return maxNumberOfActivityEntries;
  }

  @Override
  public String toString() {
    return "QuickAppsStats [numberOfQuickApps="
        + numberOfQuickApps
        + ", numberOfQuickAppsInMetrics="
        + numberOfQuickAppsInMetrics
        + ", avgNumberOfRecords="
        + avgNumberOfRecords
        + ", minNumberOfRecords="
        + minNumberOfRecords
        + ", maxNumberOfRecords="
        + maxNumberOfRecords
        + ", avgNumberOfActivityEntries="
        + avgNumberOfActivityEntries
        + ", minNumberOfActivityEntries="
        + minNumberOfActivityEntries
        + ", maxNumberOfActivityEntries="
        + maxNumberOfActivityEntries
        + "]";
  }

  /**
   * Each count-list setter computes its three figures on the spot; a setter that is never called
   * leaves its fields null in the built object.
   */
  public static class QuickAppsStatsBuilder {

    private Integer numberOfQuickApps;
    private Integer numberOfQuickAppsInMetrics;
    private String avgNumberOfRecords;
    private Integer minNumberOfRecords;
    private Integer maxNumberOfRecords;
    private String avgNumberOfActivityEntries;
    private Integer minNumberOfActivityEntries;
    private Integer maxNumberOfActivityEntries;
    /**
     * The "0.00" pattern always gives two decimals and at least one integer digit; for example,
     * 2/3 formats as "0.67" under DecimalFormat's default HALF_EVEN rounding.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Equivalent to calling the public no-argument constructor.
     */
    public static QuickAppsStatsBuilder builder() {
      return new QuickAppsStatsBuilder();
    }

    public QuickAppsStatsBuilder() {
    }

    public QuickAppsStatsBuilder numberOfQuickApps(Integer numberOfQuickApps) {
      this.numberOfQuickApps = numberOfQuickApps;
      return this;
    }

    public QuickAppsStatsBuilder numberOfQuickAppsInMetrics(Integer numberOfQuickAppsInMetrics) {
      this.numberOfQuickAppsInMetrics = numberOfQuickAppsInMetrics;
      return this;
    }

    /**
     * For example, [3, 10, 5] gives average "6.00", min 3 and max 10; an empty list gives "0.00",
     * 0 and 0. A null element throws NullPointerException when it is unboxed.
     */
    public QuickAppsStatsBuilder recordCounts(List<Integer> recordCounts) {
      OptionalDouble recordCountAverage = recordCounts.stream()
          .mapToInt(recordCount -> recordCount).average();
      this.avgNumberOfRecords =
          recordCountAverage.isPresent() ? decimalFormat.format(recordCountAverage.getAsDouble()) : "0.00";
      // The list is streamed three times, once each for the average, the minimum and the maximum.
      Optional<Integer> min = recordCounts.stream().min(Integer::compare);
      this.minNumberOfRecords = min.isPresent() ? min.get() : 0;
      Optional<Integer> max = recordCounts.stream().max(Integer::compare);
      this.maxNumberOfRecords = max.isPresent() ? max.get() : 0;
      return this;
    }

    /**
     * Same rules as recordCounts. For example, [0, 4] gives "2.00", 0 and 4, and an empty list
     * gives "0.00", 0 and 0.
     */
    public QuickAppsStatsBuilder activityCounts(List<Integer> activityCounts) {
      OptionalDouble activityCountAverage = activityCounts.stream()
          .mapToInt(activityCount -> activityCount).average();
      this.avgNumberOfActivityEntries =
          activityCountAverage.isPresent() ? decimalFormat.format(activityCountAverage.getAsDouble()) : "0.00";
      Optional<Integer> min = activityCounts.stream().min(Integer::compare);
      this.minNumberOfActivityEntries = min.isPresent() ? min.get() : 0;
      Optional<Integer> max = activityCounts.stream().max(Integer::compare);
      this.maxNumberOfActivityEntries = max.isPresent() ? max.get() : 0;
      return this;
    }

    /**
     * Reads the builder's current fields; calling it again after more setter calls gives a new
     * object with the updated figures.
     */
    public QuickAppsStats build() {
      return new QuickAppsStats(numberOfQuickApps, numberOfQuickAppsInMetrics, avgNumberOfRecords,
          minNumberOfRecords, maxNumberOfRecords, avgNumberOfActivityEntries,
          minNumberOfActivityEntries, maxNumberOfActivityEntries);
    }
  }

}
