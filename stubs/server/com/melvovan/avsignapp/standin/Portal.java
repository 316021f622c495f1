// Stand-in for the signage portal (a server that commands players; a plain stand-in): each poll
// gets the next JSON file of the run's portal/ folder in name order, the last one repeating. A
// file named NAME@N.json is given for N polls in a row; an empty file answers 503 (no answer).
// The polls' queries are kept so that a run can show them.
package com.melvovan.avsignapp.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Portal implements StandIn.Route {

    private final List<File> answers = new ArrayList<>();
    public final List<StandIn.Call> polls = new CopyOnWriteArrayList<>();

    Portal(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            int at = name.lastIndexOf('@');
            int times = at < 0 ? 1 : Integer.parseInt(name.substring(at + 1, name.length() - ".json".length()));
            for (int i = 0; i < times; i++) answers.add(f);
        }
    }

    /** The file given to the poll with this 0-based number (the last one repeats), or null. */
    public synchronized File answer(int poll) {
        return answers.isEmpty() ? null : answers.get(Math.min(poll, answers.size() - 1));
    }

    @Override
    public StandIn.Reply handle(StandIn.Call call) throws IOException {
        File file;
        synchronized (this) {
            file = answer(polls.size());
            polls.add(call);
        }
        byte[] body = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        return body.length == 0 ? new StandIn.Reply(503, null, null) : new StandIn.Reply(200, "application/json", body);
    }
}
