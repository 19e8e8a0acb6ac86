/*
 * Has no fields, so an instance carries no values beyond its type.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class ServiceGroupRequest extends CloneableDataObject {

}
