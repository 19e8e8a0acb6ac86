// Event triggers of the RedSquareManager service. Each block is one "create event trigger" statement
// and ends with a line ending in $$. "event" passes the event, "data" its data.
create event trigger "RedSquareManagerRequest" on [event.redsquare.request] as {
    reply event this.dispatchRequest(event) on [event.redsquare.response];
}
$$
create event trigger "RedSquareManagerRegisterAgent" on [event.redsquare.agent.Register] as {
    this.registerAgent(data);
}
$$
create event trigger "RedSquareManagerProcessState" on [event.redsquare.agent.ProcessStateChange] as {
    this.setProcessTypeStatus(data);
}
$$
create event trigger "RedSquareManagerAdvisory" on [advisory.connection.StateChange, advisory.client.http, exception.sql.Query] as {
    raise event this.processAdvisory(event);
}
$$
