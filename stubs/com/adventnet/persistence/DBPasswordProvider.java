// Stand-in for the framework's database password provider: gives the plain password of a stored one.
package com.adventnet.persistence;

public interface DBPasswordProvider {

	String getPassword(String storedPassword) throws Exception;
}
