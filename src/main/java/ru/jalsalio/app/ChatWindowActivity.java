/*
 * The web client for one chat in its own document task, opened by the page's open-chat-window
 * command; the launch data already names the chat.
 */
package ru.jalsalio.app;

public final class ChatWindowActivity extends MainActivity {
}
