/*
 * Holds the live server sign-in state and acts as the Authenticator. loginPrimary, loginFallback
 * and logout each return a Task on the shared state queue. Each task's action then updates this
 * object through setUserId or clear.
 */
package app.live.service;

import d.a.a.a.events.Task;
import d.a.a.a.events.TaskQueue;
import app.live.sdk.core.network.Authenticator;

public final class LiveSession implements Authenticator
{
	private String userId;
	/**
	 * True from a setUserId call until the next clear; while false both getters return null
	 * whatever userId holds.
	 */
	private boolean authenticated;

	// state queue of the object
	public TaskQueue state;

	public LiveSession()
	{
		state = new TaskQueue();
	}

	@Override
	public final Task loginPrimary()
	{
		Task handler = new Task();
		handler.setQueue(state);
		handler.setCallback(new LoginPrimaryAction(this));
		return handler;
	}

	public final void setUserId(String userId)
	{
		// Storing an id is what marks the session signed in, so the login actions call this only
		// with a non-null, non-empty id.
		this.authenticated = true;
		this.userId = userId;
	}

	@Override
	public final Task logout()
	{
		Task handler = new Task();
		handler.setQueue(state);
		handler.setCallback(new LogoutAction(this));
		return handler;
	}

	@Override
	public final Task loginFallback()
	{
		Task handler = new Task();
		handler.setQueue(state);
		handler.setCallback(new LoginFallbackAction(this));
		return handler;
	}

	@Override
	public final boolean isAuthenticated()
	{
		return authenticated;
	}

	@Override
	public final String getUserId()
	{
		if (!authenticated)
			return null;
		else
			return userId;
	}

	@Override
	public final String getUserName()
	{
		if (!authenticated)
			return null;
		else
			return userId;
	}

	public final void clear()
	{
		// Called by LogoutAction, after which getUserId returns null and later login actions send
		// no existing account id.
		authenticated = false;
		userId = null;
	}

}
