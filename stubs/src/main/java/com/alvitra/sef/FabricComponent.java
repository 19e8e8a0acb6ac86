// Stand-in for the absent event fabric: a component bound to the node.
package com.alvitra.sef;

import com.alvitra.sef.enums.ComponentModel;

public interface FabricComponent {

    ComponentModel getComponentModel();

    String getName();

    String getType();
}
