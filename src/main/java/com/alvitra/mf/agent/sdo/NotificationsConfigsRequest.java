/*
 * Declares no fields beyond what CloneableDataObject provides.
 */
package com.alvitra.mf.agent.sdo;

import com.alvitra.sdo.CloneableDataObject;

public class NotificationsConfigsRequest
extends CloneableDataObject{
}
