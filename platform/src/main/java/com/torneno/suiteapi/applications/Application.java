/*
 * Holds an application as content: its URL identifier, published flag, design objects grouped by
 * type, associated application uuids and ordered actions. addObjectsByType and removeObjectsByType
 * refuse a null type and APPLICATION. Removal also refuses any process model that an action still
 * starts, so those actions keep their model. Actions can be changed one at a time or replaced as a
 * whole from an ApplicationActions wrapper.
 */
package com.torneno.suiteapi.applications;

import com.torneno.ix.GlobalIdMap;
import com.torneno.ix.Type;
import com.torneno.suiteapi.common.exceptions.InvalidOperationException;
import com.torneno.suiteapi.content.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An application, held as content: a named set of design objects (uuids by type; qualified names
 * for datatypes), its actions and the applications associated with it.
 */
public class Application extends Content {
  /**
   * For example, "my-app-2" matches, while "my app", which has a space, or any 101-character
   * identifier does not.
   */
  private static final Pattern URL_IDENTIFIER = Pattern.compile("[A-Za-z0-9-]{1,100}");

  private String urlIdentifier;
  private boolean published;
  private final AssociatedObjects associatedObjects = new AssociatedObjects();
  private final AssociatedApplications associatedApplications = new AssociatedApplications();
  private List<ApplicationAction> actions = new ArrayList<>();

  /** Sets the identifier of the application's URL: letters, digits and hyphens. */
  public String getUrlIdentifier() {
    return urlIdentifier;
  }

  /**
   * A null or non-matching identifier throws and leaves the previous identifier in place.
   */
  public void setUrlIdentifier(String urlIdentifier) throws InvalidApplicationException {
    if (urlIdentifier == null || !URL_IDENTIFIER.matcher(urlIdentifier).matches()) {
      throw new InvalidApplicationException("Invalid URL identifier: " + urlIdentifier);
    }
    this.urlIdentifier = urlIdentifier;
  }

  public boolean isPublished() {
    return published;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public AssociatedObjects getAssociatedObjects() {
    return associatedObjects;
  }

  public <G> Set<G> getObjectsByType(Type<?, G> type) {
    // addObjectsByType and removeObjectsByType change the set this returns.
    return associatedObjects.globalIdMap.get(type);
  }

  /** Adds objects of a type; applications can't hold applications. */
  @SafeVarargs
  public final <G> void addObjectsByType(Type<?, G> type, G... objects) throws InvalidApplicationException {
    // Checked before any object is added, so a refused type changes nothing.
    checkType(type);
    for (G object : objects) {
      getObjectsByType(type).add(object);
    }
  }

  /** Removes objects of a type; a process model that an action starts can't be removed. */
  @SafeVarargs
  public final <G> void removeObjectsByType(Type<?, G> type, G... objects)
    throws InvalidApplicationException, InvalidOperationException {
    checkType(type);
    // Every object is checked before any is removed, so one protected process model leaves the
    // whole set unchanged. For example, removing models A and B while an action starts B throws
    // and keeps A as well.
    for (G object : objects) {
      // Process model objects are compared with equals against each action's process model uuid,
      // so they must be uuid strings to match.
      if (type == Type.PROCESS_MODEL && actions.stream().anyMatch(a -> object.equals(a.getProcessModelUuid()))) {
        throw new InvalidOperationException("An action of the application starts process model " + object);
      }
    }
    for (G object : objects) {
      getObjectsByType(type).remove(object);
    }
  }

  private static void checkType(Type<?, ?> type) throws InvalidApplicationException {
    // null is refused here too, before any lookup by type.
    if (type == null || type == Type.APPLICATION) {
      throw new InvalidApplicationException("An application can't hold objects of type " + type);
    }
  }

  public AssociatedApplications getAssociatedApplications() {
    return associatedApplications;
  }

  public ApplicationAction[] getActions() {
    // Returns a new array on each call, so replacing its entries leaves the list of actions
    // unchanged.
    return actions.toArray(new ApplicationAction[0]);
  }

  /**
   * Actions keep the order in which they were added, and duplicates are allowed.
   */
  public void addAction(String displayLabel, String processModelUuid, String description) {
    actions.add(new ApplicationAction(displayLabel, processModelUuid, description));
  }

  public void removeAction(int index) {
    // The index follows the order of getActions; an index out of range throws
    // IndexOutOfBoundsException.
    actions.remove(index);
  }

  public void setApplicationActions(ApplicationActions applicationActions) {
    // The copy matters because the wrapped list comes from Arrays.asList, which is fixed-size.
    // Without it, a later addAction or removeAction would throw UnsupportedOperationException and
    // write through to the caller's array.
    this.actions = new ArrayList<>(applicationActions.actions);
  }

  /**
   * The design objects of an application.
   */
  public static class AssociatedObjects {
    private final GlobalIdMap globalIdMap = new GlobalIdMap();

    public GlobalIdMap getGlobalIdMap() {
      return globalIdMap;
    }
  }

  /**
   * The uuids of the applications associated with an application.
   */
  public static class AssociatedApplications {
    private final Set<String> applications = new LinkedHashSet<>();

    public String[] getApplications() {
      return applications.toArray(new String[0]);
    }

    public void setApplications(String[] applications) {
      // Replaces the whole set. Duplicates in the array collapse, and the order of first
      // appearance is kept.
      this.applications.clear();
      this.applications.addAll(Arrays.asList(applications));
    }
  }

  /**
   * The actions of an application, in order.
   */
  public static class ApplicationActions {
    private final List<ApplicationAction> actions;

    /**
     * Private, so instances are made only through toApplicationActions.
     */
    private ApplicationActions(List<ApplicationAction> actions) {
      this.actions = actions;
    }

    public static ApplicationActions toApplicationActions(ApplicationAction[] actions) {
      // Wraps the array without copying it; setApplicationActions makes the copy.
      return new ApplicationActions(Arrays.asList(actions));
    }
  }
}
