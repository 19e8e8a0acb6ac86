/*
 * Two-valued deployment flag for a process: deployed or undeployed.
 */
package com.alvitra.mf.agent.enums;

public enum ProcessDeploymentState {
    DEPLOYED,
    UNDEPLOYED
}
