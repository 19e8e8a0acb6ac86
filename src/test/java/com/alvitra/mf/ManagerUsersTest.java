/*
 * Exercises the manager's user requests, which combine sign-in users from the security manager
 * with enrolment rows in rs$Users. The helpers send JSON requests to the manager and read rs$Users
 * directly through SQL, so that replies can be checked against stored rows. Each test uses its own
 * user ids, because both stores are shared across tests. The System global variable supplies the
 * system written at enrolment, and one test changes it and restores it to Domain.
 */
package com.alvitra.mf;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The manager's user requests: sign-in users of the security manager, enrolment in rs$Users, logged-in users. */
class ManagerUsersTest extends NodeTestBase {

    /** The photo test-node.properties gives admin. */
    private static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4o6QEAALOARFa6phZAAAAAElFTkSuQmCC";

    /**
     * The query ends in USER_NAME=, so callers append a quoted name. Its output is a header line,
     * followed by rows of name | description | role | system.
     */
    private static final String USERS = "sql RedSquareManagerTS SELECT * FROM \"rs$Users\" WHERE USER_NAME=";

    private static String manager(String requestId, String json) {
        return request("Manager", "event.redsquare." + requestId, json);
    }

    /**
     * Every created user gets the password pw, the role Viewer and the description "About <user>".
     * enrol decides whether a row is also written to rs$Users.
     */
    private static String create(String user, String organization, boolean enrol) {
        return manager("CreateUserInfoRequest", "{\"userId\":\"" + user + "\",\"password\":\"pw\",\"description\":\"About "
                + user + "\",\"organization\":\"" + organization + "\",\"role\":\"Viewer\",\"enrol\":" + enrol + "}");
    }

    private static String userInfo(String user) {
        return manager("UserInfoRequest", "{\"user\":\"" + user + "\"}");
    }

    @Test
    void userInfoOfAnAdministratorAnEnrolledAndAnUnknownUser() {
        // admin is not enrolled, yet it reports the Admin role, the Domain system and the name and
        // photo set in the properties file.
        assertEquals("{\"userId\":\"admin\",\"password\":null,\"role\":\"Admin\",\"organization\":\"RedSquare\",\"system\":\"Domain\","
                + "\"description\":null,\"enrol\":false,\"fullName\":\"Ada Admin\",\"base64photo\":\"" + PHOTO + "\"}", userInfo("admin"));
        // A user that does not exist reports the role "Not Enrolled", no organization, and its id
        // as full name.
        String ghost = userInfo("ghost");
        assertTrue(ghost.contains("\"role\":\"Not Enrolled\",\"organization\":null,\"system\":\"Domain\""), ghost);
        assertTrue(ghost.contains("\"fullName\":\"ghost\""), ghost);
        create("ida", "Sales", true);
        String ida = userInfo("ida");
        assertTrue(ida.contains("\"role\":\"Viewer\",\"organization\":\"Sales\",\"system\":\"Domain\""), ida);
        // An enrolled user with no card gets an empty photo string.
        assertTrue(ida.endsWith("\"fullName\":\"ida\",\"base64photo\":\"\"}"), "a user without a card: " + ida);
    }

    @Test
    void createUserWithAndWithoutEnrolment() {
        String alice = create("alice", "Sales", true);
        assertTrue(alice.startsWith("{\"userId\":\"alice\",\"password\":\"pw\",\"role\":\"Viewer\",\"organization\":\"Sales\""), alice);
        // A row written at creation has an empty system.
        assertTrue(run(USERS + "'alice'").endsWith("alice | About alice | Viewer | "));
        create("bob", "Sales", false);
        // Only the header line comes back, which means bob has no row.
        assertEquals(1, run(USERS + "'bob'").split("\n").length);
        assertTrue(userInfo("bob").contains("\"role\":\"Not Enrolled\",\"organization\":\"Sales\""));
        // Creating the same id again answers with an "already exists" message.
        assertTrue(create("bob", "Sales", false).contains("User bob already exists"));
    }

    @Test
    void enrolUserWritesTheCurrentSystemAndFailsForAnEnrolledOne() {
        create("dave", "Sales", false);
        // Enrolling writes the current system, Domain, into the row. A second enrol is answered
        // with null and leaves the row untouched.
        String dave = manager("enrolUserRequest", "{\"userId\":\"dave\",\"description\":\"Dave\",\"role\":\"Operator\"}");
        assertTrue(dave.contains("\"role\":\"Operator\",\"organization\":\"Sales\""), dave);
        assertTrue(run(USERS + "'dave'").endsWith("dave | Dave | Operator | Domain"));
        assertEquals("null", manager("enrolUserRequest", "{\"userId\":\"dave\",\"role\":\"Admin\"}"));
        assertTrue(run(USERS + "'dave'").endsWith("dave | Dave | Operator | Domain"));
    }

    @Test
    void updateEnroledUserChangesOnlyTheGivenFields() {
        create("emma", "Sales", true);
        // Only the fields given are written. A request carrying no fields replies with a null role
        // but keeps the stored row.
        String emma = manager("updateEnroledUserRequest", "{\"userId\":\"emma\",\"role\":\"Admin\",\"system\":\"Prod\"}");
        assertTrue(emma.contains("\"role\":\"Admin\",\"organization\":\"Sales\",\"system\":\"Prod\""), emma);
        assertTrue(run(USERS + "'emma'").endsWith("emma | About emma | Admin | Prod"));
        emma = manager("updateEnroledUserRequest", "{\"userId\":\"emma\"}");
        assertTrue(emma.contains("\"role\":null,\"organization\":\"Sales\""), emma);
        assertTrue(run(USERS + "'emma'").endsWith("emma | About emma | Admin | Prod"));
    }

    @Test
    void expelUserDeletesTheRowAndKeepsTheUser() {
        create("finn", "Sales", true);
        // Expelling deletes the row, while the sign-in user and its organization remain.
        String finn = manager("expelUserRequest", "{\"userId\":\"finn\"}");
        assertTrue(finn.startsWith("{\"userId\":\"finn\",\"password\":null,\"role\":null,\"organization\":\"Sales\""), finn);
        assertEquals(1, run(USERS + "'finn'").split("\n").length);
        assertTrue(userInfo("finn").contains("\"role\":\"Not Enrolled\",\"organization\":\"Sales\""));
    }

    @Test
    void usersOfAnOrganizationListEnrolledMembersFirst() {
        create("gus", "Marketing", false);
        create("hal", "Marketing", true);
        manager("updateEnroledUserRequest", "{\"userId\":\"hal\",\"system\":\"Prod\"}");
        // Enrols the built-in operator user, so that it appears among the enrolled members of its
        // organization.
        manager("enrolUserRequest", "{\"userId\":\"operator\",\"description\":\"Ops\",\"role\":\"Operator\"}");
        String reply = manager("RedSquareUsersForOrganizationRequest", "{\"organization\":\"Marketing\"}");
        // Enrolled members come first and carry their row's data. gus is not enrolled and has a
        // null role and system.
        assertEquals("{\"columns\":1,\"rows\":["
                + "[{\"userId\":\"hal\",\"password\":null,\"role\":\"Viewer\",\"organization\":\"Marketing\",\"system\":\"Domain\","
                + "\"description\":\"About hal\",\"enrol\":true,\"fullName\":\"\",\"base64photo\":null}],"
                + "[{\"userId\":\"gus\",\"password\":null,\"role\":null,\"organization\":\"Marketing\",\"system\":null,"
                + "\"description\":null,\"enrol\":false,\"fullName\":\"\",\"base64photo\":null}]],"
                + "\"targetProcessType\":null,\"targetProcessId\":null}", reply);
        reply = manager("RedSquareUsersForOrganizationRequest", "{\"organization\":\"RedSquare\"}");
        assertTrue(reply.contains("\"userId\":\"operator\",\"password\":null,\"role\":\"Operator\",\"organization\":\"RedSquare\","
                + "\"system\":\"Domain\",\"description\":\"Ops\",\"enrol\":true,\"fullName\":\"\""), reply);
        assertTrue(reply.contains("\"userId\":\"admin\",\"password\":null,\"role\":null,\"organization\":\"RedSquare\","
                + "\"system\":null,\"description\":null,\"enrol\":false,\"fullName\":\"Ada Admin\""), reply);
    }

    @Test
    void loggedInUsersAreTheConsoleClientsOnceEach() {
        manager("LoggedInUsersRequest", "{}");
        // Two console clients send requests, so each appears as a logged-in user. Splitting the
        // reply on "],[" gives 2 parts, meaning exactly two rows.
        run("request Manager operator event.redsquare.GlobalVariablesRequest {}");
        run("request Manager admin@portal2 event.redsquare.GlobalVariablesRequest {}");
        String reply = manager("LoggedInUsersRequest", "{}");
        assertTrue(reply.contains("[\"admin\",\"Client_HTTP.admin@redsquare\"]"), reply);
        assertTrue(reply.contains("[\"operator\",\"Client_HTTP.operator@redsquare\"]"), reply);
        assertTrue(reply.startsWith("{\"columns\":2,\"rows\":[[") && reply.split("\\],\\[").length == 2, reply);
    }

    @Test
    void theSystemVariableGivesTheSystemAndDomainStandsInWhenItIsGone() {
        // The template takes a value and an action, in that order.
        String edit = "{\"poolName\":\"ManagementFramework\",\"variableName\":\"System\",\"value\":\"%s\",\"action\":\"%s\"}";
        // Once System is set to Billing, user info reports it and enrolment writes it.
        manager("globalVariableActionRequest", String.format(edit, "Billing", "Edit"));
        create("jan", "Sales", false);
        assertTrue(userInfo("jan").contains("\"system\":\"Billing\""));
        manager("enrolUserRequest", "{\"userId\":\"jan\",\"description\":\"Jan\",\"role\":\"Viewer\"}");
        assertTrue(run(USERS + "'jan'").endsWith("jan | Jan | Viewer | Billing"));

        // Deleting with an empty variable name leaves System unresolved. User info then reports
        // the exception, while enrolment falls back to Domain.
        manager("globalVariableActionRequest", "{\"poolName\":\"ManagementFramework\",\"variableName\":\"\",\"action\":\"Delete\"}");
        try {
            assertTrue(userInfo("jan").contains("UnresolvedVariableException"));
            create("kim", "Sales", false);
            manager("enrolUserRequest", "{\"userId\":\"kim\",\"description\":\"Kim\",\"role\":\"Viewer\"}");
            assertTrue(run(USERS + "'kim'").endsWith("kim | Kim | Viewer | Domain"));
        } finally {
            // The pool is recreated and System is set back to Domain even when a check fails,
            // because later tests expect Domain.
            manager("globalVariableActionRequest", "{\"poolName\":\"ManagementFramework\",\"variableName\":\"\",\"action\":\"Create\"}");
            manager("globalVariableActionRequest", String.format(edit, "Domain", "Create"));
        }
    }

    @Test
    void createFailsWithCode6000WhenTheUserIsAlreadyInTheTable() {
        // A row placed in advance makes the enrolling create fail with code 6000, and the row
        // keeps its old values.
        run("sql RedSquareManagerTS INSERT INTO \"rs$Users\" VALUES ('lou', 'Old', 'Viewer', '')");
        String reply = create("lou", "Sales", true);
        assertTrue(reply.contains("SecurityManagerException: 6000: Unable to update RedSquare Inner table."), reply);
        assertTrue(run(USERS + "'lou'").endsWith("lou | Old | Viewer | "));
        // The sign-in user is still created, with the role and organization from the request.
        assertTrue(userInfo("lou").contains("\"role\":\"Viewer\",\"organization\":\"Sales\""));
    }
}
