/*
 * Names the three states an agent can be in: running, stopped, suspect.
 */
package com.alvitra.mf.agent.enums;

public enum AgentState {
    RUNNING,
    STOPPED,
    SUSPECT
}
