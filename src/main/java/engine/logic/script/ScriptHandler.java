package engine.logic.script;

/**
 * One handler serves every thread of the runner.
 */
public interface ScriptHandler {

	// Called when a script starts in the given thread; the result is not used.
	int resetRound(int thread);

	// Runs one command (its arguments come from ScriptRunner.getIntArg/getStringArg).
	// true = done, go on with the next command; false = call again on the next update().
	boolean runAction(int actionCode);
}
