// Stand-ins for the tracker service's tasks that TrackerManager creates. The service cannot be
// reached here: the tasks it starts on a thread hand what they were given to the manager's UI
// handler instead of calling the service, and the others do nothing.
package com.ralvelio;

import android.content.Context;

class ManagerTask implements Runnable {
    final TrackerManager manager;

    ManagerTask(TrackerManager manager) {
        this.manager = manager;
    }

    public void run() {
    }
}

class ServiceCall extends ManagerTask {
    final Context context;
    final int kind;
    final int status;

    ServiceCall(TrackerManager manager, Context context, int kind, int status) {
        super(manager);
        this.context = context;
        this.kind = kind;
        this.status = status;
    }

    @Override
    public void run() {
        manager.handler.obtainMessage(kind, status, 0, context).sendToTarget();
    }
}

class ReportRunnable extends ManagerTask {
    ReportRunnable(TrackerManager manager) { super(manager); }
}

class ResumeRunnable extends ManagerTask {
    ResumeRunnable(TrackerManager manager) { super(manager); }
}

class ShowRunnable extends ManagerTask {
    ShowRunnable(TrackerManager manager) { super(manager); }
}

class HideRunnable extends ManagerTask {
    HideRunnable(TrackerManager manager) { super(manager); }
}

class ClearRunnable extends ManagerTask {
    ClearRunnable(TrackerManager manager) { super(manager); }
}

class ResultRunnable extends ManagerTask {
    ResultRunnable(TrackerManager manager) { super(manager); }
}

class StopRunnable extends ManagerTask {
    StopRunnable(TrackerManager manager) { super(manager); }
}

class RetryRunnable extends ManagerTask {
    RetryRunnable(TrackerManager manager) { super(manager); }
}

class SendRunnable extends ServiceCall {
    SendRunnable(TrackerManager manager, Context context) {
        super(manager, context, UiHandler.SEND, 0);
    }
}

class RequestRunnable extends ServiceCall {
    RequestRunnable(TrackerManager manager, Context context, int httpsStatus) {
        super(manager, context, UiHandler.REQUEST, httpsStatus);
    }
}

class UploadRunnable extends ServiceCall {
    UploadRunnable(TrackerManager manager, Context context) {
        super(manager, context, UiHandler.UPLOAD, 0);
    }
}
