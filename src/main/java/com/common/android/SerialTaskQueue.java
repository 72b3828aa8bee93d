package com.common.android;

/**
 * A queue for tasks that run one after another. The application holds one for UI tasks; nothing
 * enqueues to it yet.
 */
public class SerialTaskQueue {
}
