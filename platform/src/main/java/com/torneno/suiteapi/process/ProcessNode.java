/*
 * Describes one node of a process model as a mutable bean whose fields start null and are filled
 * in one at a time through setters. Among the fields, only display also has a getter in this
 * class.
 */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;

/**
 * A node of a process model: its activity, its outgoing connections and its place on the canvas.
 */
public class ProcessNode {
  private Long guiId;
  private LocaleString display;
  private LocaleString friendlyName;
  private LocaleString description;
  private ActivityClass activityClass;
  /**
   * The setters keep the arrays exactly as passed, without copying them, so a caller that later
   * changes an array changes the node too.
   */
  private Attachment[] attachments;
  private Connection[] connections;
  private Escalation[] escalations;
  private Long icon;
  /**
   * The coordinates are boxed Longs, so an unset coordinate is null rather than 0.
   */
  private Long x;
  private Long y;

  public void setGuiId(Long guiId) {
    this.guiId = guiId;
  }

  public LocaleString getDisplay() {
    return display;
  }

  public void setDisplay(LocaleString display) {
    this.display = display;
  }

  public void setFriendlyName(LocaleString friendlyName) {
    this.friendlyName = friendlyName;
  }

  public void setDescription(LocaleString description) {
    this.description = description;
  }

  public void setActivityClass(ActivityClass activityClass) {
    this.activityClass = activityClass;
  }

  public void setAttachments(Attachment[] attachments) {
    this.attachments = attachments;
  }

  public void setConnections(Connection[] connections) {
    this.connections = connections;
  }

  public void setEscalations(Escalation[] escalations) {
    this.escalations = escalations;
  }

  public void setIcon(Long icon) {
    this.icon = icon;
  }

  public void setX(Long x) {
    this.x = x;
  }

  public void setY(Long y) {
    this.y = y;
  }
}
