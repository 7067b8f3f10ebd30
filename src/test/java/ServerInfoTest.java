/*
 * Checks ServerInfo's INI reading: getINIFileInt against a temporary file that holds a key in
 * different case with spaces round '=', a commented key and an empty value, plus an absent key and
 * a missing file, and LoadPreferences against the shipped preferences.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerInfoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getINIFileIntFollowsItsRules() throws Exception {
		File ini = folder.newFile("device.pxy");
		Files.write(ini.toPath(), Arrays.asList(";Commented=1", "statusPORT = 9090", "Empty="));
		String fileName = ini.getPath();
		ServerInfo info = new ServerInfo();

		// Expects the key to match regardless of case and the spaces around '=' to be trimmed.
		assertEquals(9090, info.getINIFileInt("StatusPort", fileName));
		assertEquals(-3, info.getINIFileInt(";Commented", fileName));
		assertEquals(-1, info.getINIFileInt("Empty", fileName));
		assertEquals(-3, info.getINIFileInt("Absent", fileName));
		assertEquals(-2, info.getINIFileInt("StatusPort", new File(folder.getRoot(), "missing.pxy").getPath()));
	}

	@Test
	public void loadPreferencesReadsThePortShippedAboveTheWorkingDirectory() {
		ServerInfo info = new ServerInfo();
		info.LoadPreferences();
		assertEquals(8085, info.getPort());
	}
}
