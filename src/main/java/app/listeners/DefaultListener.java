package app.listeners;

import events.EventSource;

// Default implementation of Listener
class DefaultListener implements EventSource.Listener {
}
