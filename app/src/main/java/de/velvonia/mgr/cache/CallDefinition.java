/*
 * Holds one named routine with its ordered argument types and renders it as a JDBC call escape
 * with one placeholder for each argument.
 */
package de.velvonia.mgr.cache;

import java.util.ArrayList;
import java.util.List;

final class CallDefinition {
  private String          name;
  private String          routine;
  private List<ApiArgument> arguments = new ArrayList<ApiArgument>();

  public CallDefinition(final String name, final String routine, final ApiArgument... arguments) {
    this.name = name;
    this.routine = routine;
    for(final ApiArgument argument : arguments) {
      this.arguments.add(argument);
    }
  }
  
  public final String getName() {
    return name;
  }
  
  /**
   * Leaves name and routine null and the argument list empty.
   */
  public CallDefinition() {
    super();
  }

  /**
   * For example, two arguments give {call %SQL_Manager.Fields(?, ?)}, while no arguments give
   * {call %Library.RoutineMgr_NamespaceList} with no parentheses.
   */
  public final String describeCall() {
    String args = "";
    if(arguments.size() == 0) {
      return String.format("{call %s}",routine);
    }
    int idx = 0;
    for(final ApiArgument argument : arguments) {
      if(idx == 0) args = "?";
      else         args += ", ?";
      idx++;
    }
    return String.format("{call %s(%s)}",routine,args);
  }
}
