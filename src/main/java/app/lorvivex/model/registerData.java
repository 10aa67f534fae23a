/*
 * Holds a user id, a ComService.RegMode, a user name and a password, all set once in the
 * constructor and only read back through getters.
 */
package app.lorvivex.model;

import app.lorvivex.tools.ComService;

public class registerData
{
	private int id;
	private ComService.RegMode rmod;
	private String user;
	private String password;

	public registerData(int i, ComService.RegMode r, String u, String p)
	{
		id = i;
		rmod = r;
		user = u;
		password = p;
	}

	public int getId()
	{
		return id;
	}

	public ComService.RegMode getRmod()
	{
		return rmod;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}
