// Stand-in for every other host the content names (media to download, slides, feeds, pages,
// playlists): the run folder's files, found by the URL's path whatever its host.
package com.melvovan.avsignapp.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

final class StaticFiles implements StandIn.Route {

    private final File folder;

    StaticFiles(File folder) {
        this.folder = folder;
    }

    @Override
    public StandIn.Reply handle(StandIn.Call call) throws IOException {
        File file = new File(folder, call.path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            return new StandIn.Reply(404, "text/plain", ("not found: " + call.path).getBytes());
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new StandIn.Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }
}
