/*
 * Part of the backend stand-in (see Backend): the file store. Uploads keep their bytes in memory
 * under a new id; downloads give them back.
 */
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;

public class Files {

	final Map<Integer, byte[]> bytes = new HashMap<>();
	private int nextId = 1;

	public synchronized int store(byte[] content) {
		bytes.put(nextId, content);
		return nextId++;
	}

	public synchronized byte[] get(int id) {
		return bytes.get(id);
	}

	Object answer(Backend.Call call) {
		switch (call.path) {
		case "fileOperate/upload": {
			byte[] content = call.parts().get("file");
			if (content == null)
				return Backend.fault("NO_FILE", "没有文件");
			Map<String, Object> file = new LinkedHashMap<>();
			file.put("id", store(content));
			file.put("extension", "jpg");
			file.put("name", "file.jpg");
			file.put("size", content.length);
			List<Object> list = Collections.singletonList(file);
			return Backend.map("files", list);
		}
		case "fileOperate/download":
		case "fileOperate/download4house": {
			String id = String.valueOf(call.param(call.path.endsWith("4house") ? "housefileid" : "fileid")).replaceAll("\\D.*", "");
			byte[] content = id.isEmpty() ? null : get(Integer.parseInt(id));
			return content;
		}
		default:
			return null;
		}
	}
}
