package app.leaderboard.service;

import app.achievement.ServiceGroup;
import app.achievement.ServiceRegistry;
import app.jobs.CompletionListener;
import app.jobs.Job;
import app.leaderboard.remote.ScoreRecord;
import app.xml4.XmlParser;

/**
 * A dispatcher callback which signs out of the game service and clears the
 * session.
 *
 */
public final class LogoutCallback implements CompletionListener {
    private Session session;

    public LogoutCallback()
    {
    }

    /**
     * Constructs a LogoutCallback with the specified Session.
     */
    public LogoutCallback(Session session)
    {
        this.session = session;
    }

    /**
     * Reads one score record from each child element.
     */
    public static ScoreRecord[] parseScoreRecords(XmlParser parser)
    {
        ScoreRecord[] records;
        if (parser == null) {
            records = new ScoreRecord[0];
        } else {
            ScoreRecord[] buffer = new ScoreRecord[10];
            int count = 0;
            // One record is read per element, in document order, growing the buffer from 10 to 20,
            // 40 and so on.
            while (parser.next()) {
                if (count == buffer.length) {
                    ScoreRecord[] grown = new ScoreRecord[buffer.length * 2];
                    for (int k = 0; k < buffer.length; k++)
                        grown[k] = buffer[k];
                    buffer = grown;
                }
                XmlParser child = parser.getChild();
                ScoreRecord record;
                // An element without children yields a null entry in the array, so callers must
                // allow null records.
                if (child == null) {
                    record = null;
                } else {
                    record = new ScoreRecord();
                    while (child.next()) {
                        String name = child.getName();
                        // Unknown names are skipped; a Rank or Score that is not an integer throws
                        // NumberFormatException.
                        if (name.equals("OsaoId"))
                            record.playerId = child.getValue();
                        else if (name.equals("Rank"))
                            record.rank = Integer.parseInt(child.getValue());
                        else if (name.equals("UserName"))
                            record.userName = child.getValue();
                        else if (name.equals("Score"))
                            record.score = Integer.parseInt(child.getValue());
                    }
                }
                buffer[count++] = record;
            }
            // Trims to the count read; exactly full buffers are returned as they are.
            if (count < buffer.length) {
                records = new ScoreRecord[count];
                for (int k = 0; k < count; k++)
                    records[k] = buffer[k];
            } else {
                records = buffer;
            }
        }
        return records;
    }

    /**
     * Signs out of the game service if it is signed in, then clears the session.
     *
     * @param job the job whose result needs to be returned
     * (see {@link app.jobs.CompletionListener CompletionListener})
     * @see app.jobs.CompletionListener#onComplete(Job)
     */
    @Override
    public final void onComplete(Job job)
    {
        ServiceGroup header = ServiceRegistry.getServiceGroup();
        if (header != null && header.gameService.isAuthenticated())
            header.gameService.signOut().start();
        // The session is cleared even without a service group, and the job always succeeds.
        session.clear();
        job.succeed();
    }
}
