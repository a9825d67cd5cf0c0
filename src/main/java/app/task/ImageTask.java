/*
 * Adds nothing to Task; only its type sets it apart.
 */
package app.task;

public final class ImageTask extends Task
{
}
