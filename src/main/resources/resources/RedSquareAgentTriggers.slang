// Event triggers of the RedSquareAgent service. Each block is one "create event trigger" statement
// and ends with a line ending in $$. "event" passes the event, "data" its data (a BytesEvent's bytes).
create event trigger "RedSquareAgentRequest" on [event.redsquare.request] as {
    reply event this.dispatchRequest(event) on [event.redsquare.response];
}
$$
create event trigger "RedSquareAgentPing" on [event.redsquare.agent.ping] as {
    this.pingAgent(data);
}
$$
create event trigger "RedSquareAgentInstanceChange" on [event.instance.change] as {
    this.processProcessInstanceChange(data);
}
$$
create event trigger "RedSquareAgentGetLogFile" on [event.redsquare.agent.GetLogFileRequest] as {
    reply event this.getFullLogFile(data) on [event.redsquare.agent.GetLogFileResponse];
}
$$
