// Stand-in for any other web host a link points at (a GPX file opened in the app from a browser, the
// www.visugpx.com and www.openrunner.com downloads, ...): answers GET <host><path>[?query] with the
// file of that name under the directory named by the system property mytrails.stub.web, if there is
// one. See README.md here.
package com.norrelia.mytrails.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class WebStandIn {

	static boolean handle(StandInRequest r) throws IOException {
		String dir = System.getProperty("mytrails.stub.web");
		if (dir == null || !"GET".equals(r.method))
			return false;
		File file = new File(dir, r.host + r.path + (r.query == null ? "" : "?" + r.query));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator))
			return false;
		r.send(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		return true;
	}
}
