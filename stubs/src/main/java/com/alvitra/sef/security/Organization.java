// Stand-in for the absent event fabric: an organization and its members.
package com.alvitra.sef.security;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Organization {

    final Set<String> members = new LinkedHashSet<>();

    Organization() {
    }

    public List<String> listMembers() {
        return new ArrayList<>(members);
    }
}
