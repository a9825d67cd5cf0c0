package app.leaderboard.soap;

import app.game.progress.TileMap;
import app.net.HttpPostRequest;
import app.net.SoapConstants;
import app.storage2.SaveStorage;
import app.task.ImageTask;
import app.task.StringTask;
import app.task.Task;
import app.task.TaskCallback;
import a.a.a.a.xml.XmlParser;

/**
 * SOAP Worker class for sending a single highscore to the server as a SOAP message.
 *
 */
public final class ReportScoreRequest implements TaskCallback {
	private SoapRequestFactory factory;
	private int leaderboardId;
	private int score;
	private String userId;

	public ReportScoreRequest() { }

	public ReportScoreRequest(SoapRequestFactory factory, String userId, int score, int leaderboardId) {
		this.factory = factory;
		this.userId = userId;
		this.score = score;
		this.leaderboardId = leaderboardId;
	}

	/**
	 * Serializes achievements, progress flags, the vibration setting and the tile data
	 * into the save storage. Each byte array is stored as a little-endian length followed by its bytes.
	 */
	public static void persistState() {
		
		int dataSize = 27;

		if (TileMap.seenFlags == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.seenFlags.length;

		if (TileMap.tileFlags[0] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[0].length;

		if (TileMap.tileFlags[1] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[1].length;

		if (TileMap.tileFlags[2] == null)
			dataSize += 2;
		else
			dataSize += 2 + TileMap.tileFlags[2].length;

		final byte[] data = new byte[dataSize];

		data[0] = (byte) (app.game.progress.Achievements.unlockedMask & 0x000000ff);
		data[1] = (byte) ((app.game.progress.Achievements.unlockedMask >> 8) & 0x000000ff);
		data[2] = (byte) ((app.game.progress.Achievements.unlockedMask >> 16) & 0x000000ff);
		data[3] = (byte) ((app.game.progress.Achievements.unlockedMask >> 24) & 0x000000ff);

		data[4] = (byte) (app.game.progress.Achievements.committedMask & 0x000000ff);
		data[5] = (byte) ((app.game.progress.Achievements.committedMask >> 8) & 0x000000ff);
		data[6] = (byte) ((app.game.progress.Achievements.committedMask >> 16) & 0x000000ff);
		data[7] = (byte) ((app.game.progress.Achievements.committedMask >> 24) & 0x000000ff);

		data[8] = app.game.progress.ProgressFlags.flags;
		data[9] = app.game.progress.ProgressFlags.sessionFlags;

		int fileOffset = 0;

		fileOffset += 4;
		fileOffset += 4;

		fileOffset += 1;
		fileOffset += 1;

		int i = 0;

		data[fileOffset+i] = (byte) ((app.loop.VibrationSettings.vibrationEnabled) ? 1 : 0);
		i++;

		int seenLength;

		if (TileMap.seenFlags == null)
			seenLength = 0;
		else
			seenLength = TileMap.seenFlags.length;

		data[fileOffset+i] = (byte) (seenLength & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((seenLength >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < seenLength; j++) {
			data[fileOffset+i] = TileMap.seenFlags[j];
			i++;
		}

		int tileLength0;

		if (TileMap.tileFlags[0] == null)
			tileLength0 = 0;
		else
			tileLength0 = TileMap.tileFlags[0].length;

		data[fileOffset+i] = (byte) (tileLength0 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength0 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength0; j++) {
			data[fileOffset+i] = TileMap.tileFlags[0][j];
			i++;
		}

		int tileLength1;

		if (TileMap.tileFlags[1] == null)
			tileLength1 = 0;
		else
			tileLength1 = TileMap.tileFlags[1].length;

		data[fileOffset+i] = (byte) (tileLength1 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength1 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength1; j++) {
			data[fileOffset+i] = TileMap.tileFlags[1][j];
			i++;
		}

		int tileLength2;

		if (TileMap.tileFlags[2] == null)
			tileLength2 = 0;
		else
			tileLength2 = TileMap.tileFlags[2].length;

		data[fileOffset+i] = (byte) (tileLength2 & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 8) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 16) & 0x000000ff);
		i++;
		data[fileOffset+i] = (byte) ((tileLength2 >> 24) & 0x000000ff);
		i++;

		for (int j = 0; j < tileLength2; j++) {
			data[fileOffset+i] = TileMap.tileFlags[2][j];
			i++;
		}

		SaveStorage.save(data);
	}

	/**
	 * Reads back the data written by {@link #persistState()}.
	 *
	 * @return false if nothing was stored or the stored data could not be read
	 */
	public static boolean restoreState() {
		final byte[] data = SaveStorage.load();

		if (data == null)
			return false;

		try {

			app.game.progress.Achievements.unlockedMask = (data[0] & 0x000000ff) +
				(data[1] << 8 & 0x0000ff00) +
				(data[2] << 16 & 0x00ff0000) +
				(data[3] << 24 & 0xff000000);

			app.game.progress.Achievements.committedMask = (data[4] & 0x000000ff) +
				(data[5] << 8 & 0x0000ff00) +
				(data[6] << 16 & 0x00ff0000) +
				(data[7] << 24 & 0xff000000);

			app.game.progress.ProgressFlags.flags = data[8];
			app.game.progress.ProgressFlags.sessionFlags = data[9];

			int fileOffset = 0;

			fileOffset += 4;
			fileOffset += 4;

			fileOffset += 1;
			fileOffset += 1;

			int i = 0;

			app.loop.VibrationSettings.vibrationEnabled = data[fileOffset+i] == 1;
			i++;

			int seenLength =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.seenFlags = null;

			if (seenLength > 0) {
				TileMap.seenFlags = new byte[seenLength];
				for (int j = 0; j < seenLength; j++) {
					TileMap.seenFlags[j] = data[fileOffset+i+j];
				}
				i += seenLength;
			}

			int tileLength0 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[0] = null;

			if (tileLength0 > 0) {
				TileMap.tileFlags[0] = new byte[tileLength0];
				for (int j = 0; j < tileLength0; j++) {
					TileMap.tileFlags[0][j] = data[fileOffset+i+j];
				}
				i += tileLength0;
			}

			int tileLength1 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[1] = null;

			if (tileLength1 > 0) {
				TileMap.tileFlags[1] = new byte[tileLength1];
				for (int j = 0; j < tileLength1; j++) {
					TileMap.tileFlags[1][j] = data[fileOffset+i+j];
				}
				i += tileLength1;
			}

			int tileLength2 =
				(data[fileOffset+i] & 0x000000ff) +
				(data[fileOffset+i+1] << 8 & 0x0000ff00) +
				(data[fileOffset+i+2] << 16 & 0x00ff0000) +
				(data[fileOffset+i+3] << 24 & 0xff000000);
			i += 4;

			TileMap.tileFlags[2] = null;

			if (tileLength2 > 0) {
				TileMap.tileFlags[2] = new byte[tileLength2];
				for (int j = 0; j < tileLength2; j++) {
					TileMap.tileFlags[2][j] = data[fileOffset+i+j];
				}
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public final void onComplete(Task task) {
		final ImageTask scoreTask = (ImageTask) task;
		final StringBuilder builder = new StringBuilder(SoapRequestFactory.soapHeader);
		builder.append("<ReportScore xmlns=\"http://leaderboards.example/live/\">");
		builder.append("<OsaoUserId>");
		builder.append(escapeXml(this.userId));
		builder.append("</OsaoUserId>");
		builder.append("<myScore>");
		builder.append(this.score);
		builder.append("</myScore>");
		builder.append("<LeaderboardId>");
		builder.append(this.leaderboardId);
		builder.append("</LeaderboardId>");
		builder.append("</ReportScore>");
		builder.append(SoapRequestFactory.soapFooter);
		final StringTask post = HttpPostRequest.create(this.factory.serviceUrl, builder.toString(), SoapConstants.CONTENT_TYPE_SOAP);
		post.dispatch();
		if (!post.isSucceeded()) {
			scoreTask.fail(post.getResultCode(), post.getMessage());
		} else {
			final String text = post.getText();

			// The result is parsed only to make sure it is a number; the value itself is not used.
			Integer.parseInt(XmlParser.find(new XmlParser(text), "ReportScoreResult").getContent());

			scoreTask.markSucceeded();
		}
	}

	/** Escapes the characters that would otherwise change the structure of the SOAP message. */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}
}
