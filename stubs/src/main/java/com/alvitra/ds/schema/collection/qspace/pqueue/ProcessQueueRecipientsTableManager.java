// Stand-in for the absent event fabric: the recipients of a process queue.
package com.alvitra.ds.schema.collection.qspace.pqueue;

public final class ProcessQueueRecipientsTableManager {

    private ProcessQueueRecipientsTableManager() {
    }

    public static class RecipientInfo {

        private final String recipientName;
        private final String eventId;
        private final String subscriptionRule;
        private final boolean certified;

        public RecipientInfo(String recipientName, String eventId, String subscriptionRule, boolean certified) {
            this.recipientName = recipientName;
            this.eventId = eventId;
            this.subscriptionRule = subscriptionRule;
            this.certified = certified;
        }

        public String getRecipientName() {
            return recipientName;
        }

        public String getEventId() {
            return eventId;
        }

        public String getSubscriptionRule() {
            return subscriptionRule;
        }

        public boolean isCertified() {
            return certified;
        }
    }
}
