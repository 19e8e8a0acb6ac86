package com.alvitra.mf.agent;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.lib.utils.Pair;
import com.alvitra.mf.agent.sdo.LogLineEvent;
import com.alvitra.mf.manager.sdo.NotificationConfigEntryRequest;
import com.alvitra.mf.utils.LogsHelper;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractSystemService;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.trace.TraceRecord;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RedSquareAgent extends AbstractSystemService {

	// internal classes

	class LogEventListener implements FabricEventListener {
		/* (non-Javadoc)
		 * @see com.alvitra.sef.FabricEventListener#onEvent(com.alvitra.sdo.ImmutableEventDatagram)
		 */
		@Override
		public void onEvent(ImmutableEventDatagram event) {
			try {

				// A datagram that is not a MapEvent fails this cast; the exception is caught below
				// and only logged, so the listener never throws.
				TraceRecord traceRecord = LogsHelper.createTraceRecordFromTraceLogMapEvent((MapEvent)event);
				if (traceRecord == null)
					return;

				if (traceRecord.getMessage() != null) {
					// The match is on substrings, so any trace message that merely mentions these
					// names is dropped too, not only the records produced by raising the LogLine
					// event below.
					if (traceRecord.getMessage().contains("event.redsquare.agent.LogLine") || traceRecord.getMessage().contains("event.log") 
					|| traceRecord.getMessage().contains(LogEventListener.class.getName())) {
						// avoid infinite loop
						return;
					}
				}

				LogLineEvent logLineEvent = new LogLineEvent();
				logLineEvent.setNodeName(thisNode);
				logLineEvent.setTraceRecord(traceRecord);

				DataEvent dataEvent = (DataEvent) datagramFactory.createEvent("event.redsquare.agent.LogLine");
				dataEvent.setData(logLineEvent);
				ctx.raiseEvent(dataEvent, 0);
			} catch (Exception exception) {
				// Failures are logged and swallowed, so one bad trace record cannot stop delivery
				// of later ones.
				Trace.logError(this, "Unable to send log event!");
				Trace.logException(this, exception, true);
			}
		}

	}

	// component to be monitored
	protected FabricConnection connection = null;

	// access to the dataspace inside the node
	protected DataspaceAccessor tspaceAccessor = null;

	// factory to create events
	protected EventDatagramFactory datagramFactory = null;

	// node name
	private String thisNode = null;

	/**
	 * Consumer names are this prefix plus "Group" for the shared consumer, or plus the event id
	 * for an independent one, so an event id of "Group" would give a name clash.
	 */
	private String defaultNotificationConsumerName = "RedSquare_Notification_Consumer_";
	private GroupNotificationsListener groupNotificationsListener;
	private EventAsyncConsumer groupNotificationsConsumer;
	/**
	 * This map is created lazily in startNotificationConsumer and reset to null by
	 * stopNotificationConsumers, so null means no independent consumers exist. It is a plain map,
	 * unlike the group listener's.
	 */
	private Map<String, EventAsyncConsumer> notificationsConsumers;

	/**
	 * Provisions the notifications config table with default entries when it is empty.
	 * @throws Exception 
	 */
	private void initNotifications() throws Exception {
		// check if the table is filled in!
		if (checkNotificationsConfiguration())
			// the table is filled in!
			return;
		else
			ctx.logInfo("Notification config table is empty. Filling in with new values.");

		// notifications not configured yet

		// filling in with defaults
		// advisories 
		ctx.logInfo("Filling in advisories definitions.");
		// Arguments are event id, type, selector and enabled flag. Each insert catches its own
		// error, so one failing default does not prevent the rest from being written.
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.connection.StateChange", "ADVISORY", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.component.StateChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.exec.EventTrigger", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.http", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.http.rest", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.repository.ArtifactChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.repository.StateChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.Runtime", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.client.xmpp", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.connection.xmpp.StateChange", "ADVISORY", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("advisory.ds.notif", "ADVISORY", "", true));

		// exceptions
		ctx.logInfo("Filling in exception definitions.");
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Acceptor", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.AcceptorFactory", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.AcceptorFactoryManager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.Interface", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dbms.SQLStatement", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.DatagramFactory", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.DatagramFactoryManager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.Component", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.Manager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.osf.EventIdentityPluginManager", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.ComponentAccessor", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Connection", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.ConnectionFactory", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventDispatcher", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Event", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventSink", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventSource", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventStream", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.EventTrigger", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.Request", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sef.UnboundEvent", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.FactoryManager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.http", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.JSONSerializer", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.JSerializer", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.ObjectMediation", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.dataspace.ProcessQueue", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.repository.Accessor", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.Repository", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.slex.SLSession", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.security.Manager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.slex.SemanticLexicon", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.SemanticMapper", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.SemanticTypeFactory", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Manager", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.ws.SoapRequest", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.XSerializer", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sdo.Security", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.omf.SerialVersionMismatch", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Context", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.service.Framework", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.ws.SoapFault", "EXCEPTION", "", false));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.Query", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.QueryParse", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.sql.QueryValidation", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.mpi.Transport", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.xml.Parsing", "EXCEPTION", "", true));
		createNotificationListenerEntry(new NotificationConfigEntryRequest("exception.cli.xmpp", "EXCEPTION", "", true));
	}

	/**
	 * Check if Notifications config table is filled in
	 * @throws SQLException 
	 * @throws FabricComponentAccessorException 
	 */
	private boolean checkNotificationsConfiguration() throws FabricComponentAccessorException, SQLException {
		// get all elements from rs$Notifications table
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escape("rs$Notifications"));

		// This is true only for a non-null, non-empty row set whose cursor can move to the first
		// row. It leaves the cursor on that row.
		RowSet result = response.getRowSet();

		// check if the table is filled in!
		return (result != null && !result.isEmpty() && result.first());
	}

	// manage whole connection listener
	private void startGroupNotificationsConsumer() throws Exception {
		// get data from table
		SLResponse response = tspaceAccessor.invokeLanguageRequest("SELECT * FROM " + escape("rs$Notifications") + " ORDER BY EVENT_ID");

		// The check runs before the old group consumer is stopped, so on failure the previous
		// consumer keeps running.
		if (printSLResponseIfError("Unable to extract notifications config definitions from 'rs$Notifications' table.", response)) {
			throw new FabricException("Unable to get consumer data from table!");
		}

		// The old consumer and listener are discarded. Entries added to the old listener at
		// runtime are replaced by whatever the table holds now.
		stopGroupNotificationsConsumer();

		groupNotificationsListener = new GroupNotificationsListener();

		// start 'all events consumer'
		StringBuilder eventFilter = new StringBuilder();

		// prepare consumers
		RowSet rowSet = response.getRowSet();
		// The cursor position of the returned row set is not assumed, so it is rewound before
		// iterating.
		rowSet.beforeFirst();
		while(rowSet.next()) {
			// A null EVENT_ID gives a NullPointerException here and aborts the whole start.
			String eventId = rowSet.getObject("EVENT_ID").toString();
			String selector = (String)rowSet.getObject("EVENT_SELECTOR");
			Boolean isEnabled = (Boolean)rowSet.getObject("ENABLED");

			groupNotificationsListener.addNotification(new NotificationConfigEntryRequest(eventId, "", selector, isEnabled));

			// Ids are joined with "&", e.g. "advisory.Runtime&exception.sql.Query". An empty table
			// yields an empty filter.
			if (eventFilter.length() > 0)
				eventFilter.append("&");
			eventFilter.append(eventId);
		}

		// One consumer receives every configured event id. Per-event selectors are applied
		// afterwards in GroupNotificationsListener.onEvent, so the consumer itself gets a null
		// selector.
		groupNotificationsConsumer = createSystemEventAsyncConsumer(connection, defaultNotificationConsumerName + "Group",
				groupNotificationsListener, eventFilter.toString(), null, EventScope.OBSERVABLE, false);

		groupNotificationsConsumer.start();
	}

	// release 'all events consumer'
	private void stopGroupNotificationsConsumer() throws Exception {
		// stop default/group consumer
		if (groupNotificationsConsumer != null) {
			// The consumer is stopped before it is dropped, and its name is read before the field
			// is nulled.
			groupNotificationsConsumer.stop();
			dropSystemConsumer(connection, groupNotificationsConsumer.getName());

			groupNotificationsConsumer = null;
		}

		// The listener is cleared even when no consumer existed, so startNotificationConsumer then
		// treats every id as independent.
		groupNotificationsListener = null;
	}

	// release all 
	private void stopNotificationConsumers() {
		// verify if there are notification listeners
		if (notificationsConsumers == null)
			return;

		// stop all notifications listeners; iterate over a copy since each stop removes from the map
		for (String eventId: new ArrayList<String>(notificationsConsumers.keySet())) {
			// This also removes the id from the group listener, not only from this map.
			stopNotificationConsumer(eventId);
		}

		// notification consumer list must be empty
		notificationsConsumers.clear();
		// Null, not an empty map, is the marker that startNotificationConsumer checks before
		// recreating it.
		notificationsConsumers = null;
	}

	// stop targeted notification consumer
	private void stopNotificationConsumer(String eventId) {
		// is into group consumer?
		if (groupNotificationsListener != null && groupNotificationsListener.existsNofitication(eventId)) {
			// destroy instance
			groupNotificationsListener.removeNotification(eventId);
		}

		// verify if there are notifications listeners
		if (notificationsConsumers == null)
			// no specific notification consumers created yet.
			return;

		// remove from list
		EventAsyncConsumer consumer = notificationsConsumers.remove(eventId);
		// A drop failure is logged and not rethrown, so stopNotificationConsumers still goes on to
		// the remaining ids.
		if (consumer != null) {
			consumer.stop();

			try {
				dropSystemConsumer(connection, consumer.getName());
			} catch (Exception exception) {
				ctx.logError("Failed to drop notification consumer " + consumer.getName() + "'. Cause: " + exception.getMessage());
			}
		}
	}

	// start a new notification listener
	private void startNotificationConsumer(NotificationConfigEntryRequest entry) throws Exception {
		//is group notification config?
		if (groupNotificationsListener != null && groupNotificationsListener.existsNofitication(entry.getEventId())) {
			// is group, use same instance
			groupNotificationsListener.addNotification(entry);
		} 
		else if (notificationsConsumers != null && notificationsConsumers.containsKey(entry.getEventId())) {

			// update notification selector
			notificationsConsumers.get(entry.getEventId()).setEventSelector(entry.getSelector());
		} 
		else {
			// create independent consumer instance
			EventAsyncConsumer consumer = createSystemEventAsyncConsumer(connection, defaultNotificationConsumerName + entry.getEventId(),
					new NotificationListener(), entry.getEventId(), entry.getSelector(), EventScope.OBSERVABLE, false);

			// The consumer is started before it is recorded. If start throws, it is never put in
			// the map.
			consumer.start();

			// verify if there are notifications listeners
			if (notificationsConsumers == null)
				// no specific notification consumers created yet.
				// prepare configuration instance to be used below
				notificationsConsumers = new HashMap<String, EventAsyncConsumer>();

			// A later update for this id only changes the selector of this consumer. The enabled
			// flag is not applied to it.
			notificationsConsumers.put(entry.getEventId(), consumer);
		}
	}

	/**
	 * Creates a notifications configuration
	 * @throws Exception 
	 */
	private void createNotificationListenerEntry(NotificationConfigEntryRequest entry) throws Exception {
		String notificationsTable = "rs$Notifications";

		// This selector always overrides any selector supplied for this event id.
		// updateNotificationListenerEntry repeats the same rule.
		if (entry.getEventId().equals("advisory.ds.notif"))
			entry.setSelector("name='qspace.ProcessQueue.Suspended' or name='qspace.ProcessQueue.Resumed'");

		// The values are positional, so their order must match the table's column order: id,
		// enabled, type, selector.
		try {
			// insert notification
			tspaceAccessor.executeQuery("INSERT INTO " + escape(notificationsTable) + " VALUES (?,?,?,?)", new Object[] {
					entry.getEventId(),
					entry.getEnabled(),
					entry.getType(),
					entry.getSelector()
			});
		} catch (Exception exception) {
			// Errors, including a duplicate id, are only logged, so callers cannot tell whether
			// the row was written.
			ctx.logError("Error filling in notification config values!. Cause: " + exception.getMessage());
		}
	}

	/**
	 * Delete notification configuration entry
	 * @param entry
	 * @throws FabricComponentAccessorException 
	 */
	private void removeNotificationListenerEntry(NotificationConfigEntryRequest entry) throws FabricComponentAccessorException {
		// delete the entry from rs$Notifications table; quotes in the id are doubled
		SLResponse response = tspaceAccessor.invokeLanguageRequest("DELETE FROM " + escape("rs$Notifications") + " WHERE EVENT_ID='"
				+ String.valueOf(entry.getEventId()).replace("'", "''") + "'");
		// The result is only logged. The consumer is stopped whether or not the delete succeeded.
		printSLResponseIfError("Failed to remove notification entry for " + entry.getEventId(), response);

		// weakly assume that only one entry is created/updated.
		stopNotificationConsumer(entry.getEventId());
	}

	/**
	 * Modify notifications configuration
	 * @throws Exception 
	 */
	private void updateNotificationListenerEntry(NotificationConfigEntryRequest entry) throws Exception {
		if (entry.getEventId().equals("advisory.ds.notif"))
			entry.setSelector("name='qspace.ProcessQueue.Suspended' or name='qspace.ProcessQueue.Resumed'");

		try {
			// The parameter order follows the placeholders: enabled, selector, then id in the
			// WHERE clause.
			tspaceAccessor.executeQuery("UPDATE " + escape("rs$Notifications") + " SET ENABLED=?, EVENT_SELECTOR=?" +
					" WHERE EVENT_ID=?", new Object[] { entry.getEnabled(), entry.getSelector(), entry.getEventId() });
		} catch (Exception exception) {
			// A failed update is logged and the in-memory consumer is still changed below, so the
			// table and the running consumers can differ.
			ctx.logError("Failed to update notification entry for " + entry.getEventId() + ". Cause: " + exception.getMessage());
		}

		// hot re-start node notification consumers
		startNotificationConsumer(entry);
	}

	/**
	 * Class responsible for unique consumer/pipeline to handle all notifications
	 *
	 */
	class GroupNotificationsListener implements FabricEventListener {
		/**
		 * Keyed by event id; the pair holds the config and its parsed selector, where null means
		 * match all. A concurrent map is used because onEvent reads it while entries may be added
		 * or removed by other calls.
		 */
		private Map<String, Pair<NotificationConfigEntryRequest, SelectorExpression>> notifications;
		private NotificationListener listener;

		public GroupNotificationsListener() {
			this.notifications = new ConcurrentHashMap<String, Pair<NotificationConfigEntryRequest, SelectorExpression>>();
			// One downstream listener instance is shared by all events in the group.
			this.listener = new NotificationListener();
		}

		/**
		 * Add notification to group
		 * @param notification
		 * @throws SelectorFormatException 
		 */
		public void addNotification(NotificationConfigEntryRequest notification) throws SelectorFormatException {
			// parse selector
			SelectorExpression selectorExpression = null;
			// A null or blank selector is stored as null, which onEvent treats as matching every
			// event.
			if (notification.getSelector() != null && notification.getSelector().trim().length() > 0) {
				try {
					selectorExpression = SelectorParser.parse(notification.getSelector());
				} catch (SelectorFormatException exception) {
					Trace.logError(this, "Failed to compile selector expression for notification '"+notification.getEventId()+"'.");

					// Rethrown before the put, so an existing entry for the same id stays in place
					// with its old selector.
					throw exception;
				}
			}

			// add to map
			this.notifications.put(notification.getEventId(), new Pair<NotificationConfigEntryRequest, SelectorExpression>(notification, selectorExpression));
		}

		/**
		 * Remove notification
		 * @param eventId
		 */
		public void removeNotification(String eventId) {
			this.notifications.remove(eventId);
		}

		/**
		 * Check if notification exists
		 * @param eventId
		 * @return
		 */
		public boolean existsNofitication(String eventId) {
			return this.notifications.containsKey(eventId);
		}

		/**
		 * The group consumer still receives ids removed from the map, and such events are dropped
		 * here.
		 */
		@Override
		public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
			// check if contains event
			Pair<NotificationConfigEntryRequest, SelectorExpression> pair = this.notifications.get(event.getEventId());
			// Unknown ids are ignored rather than forwarded.
			if (pair == null)
				return;

			// Does event match given criteria?
			if (pair.second != null && !pair.second.matches(event))
				// does not match
				return;

			// redirect event
			this.listener.onEvent(event);
		}

	}

}
