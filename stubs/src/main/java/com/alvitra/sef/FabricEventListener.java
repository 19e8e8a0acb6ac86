// Stand-in for the absent event fabric: receiver of the events a consumer lets through.
package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;

public interface FabricEventListener {

    void onEvent(ImmutableEventDatagram event) throws FabricEventException;
}
