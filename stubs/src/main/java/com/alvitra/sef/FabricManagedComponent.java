// Stand-in for the absent event fabric: a bound component with a lifecycle state.
package com.alvitra.sef;

import com.alvitra.sef.enums.ComponentState;

public interface FabricManagedComponent extends FabricComponent {

    ComponentState getState();
}
