/*
 * Adds nothing to Task; only its type sets it apart.
 */
package app.task;

public final class SoundTask extends Task
{
}
