package de.melbedor.cachemonitor.config;

import java.io.Serializable;

/**
 * Ordner im Verbindungsbaum: Verbindungen und Untergruppen.
 */
public final class Group implements Serializable {

  private String groupName;

  /** Beide Listen beginnen leer, damit die Baumdurchlaeufe ohne Null-Pruefung auskommen. */
  private Server[] servers = new Server[0];

  private Group[] groups = new Group[0];

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(final String groupName) {
    this.groupName = groupName;
  }

  public Server[] getServers() {
    return servers;
  }

  public void setServers(final Server[] servers) {
    this.servers = servers;
  }

  public Group[] getGroups() {
    return groups;
  }

  public void setGroups(final Group[] groups) {
    this.groups = groups;
  }
}
