package fr.mellaren.thorium.services;

/**
 * Represents a work that must be executed with a beacon
 * connection.
 *
 */
public interface Worker {
	
	/**
	 * Executes the work given to this service.
	 */
	public void execute();
	
}
