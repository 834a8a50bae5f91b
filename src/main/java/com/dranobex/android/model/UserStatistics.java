/*
 * Groups three counters, each in its own small nested class, in one object so each count can be
 * filled separately. The nested objects are created with the UserStatistics and held in final
 * fields. The getters therefore never return null, and callers set counts on the returned objects
 * rather than replacing them.
 */
package com.dranobex.android.model;

/**
 * A user's statistics: traps reported, own votes and votes on the user's traps.
 */
public class UserStatistics
{
	public static class TrapStatistics
	{
		private int trapReportCount;

		public int getTrapReportCount() { return trapReportCount; }
		public void setTrapReportCount(int trapReportCount) { this.trapReportCount = trapReportCount; }
	}

	public static class MyVoteStatistics
	{
		private int userVoteCount;

		public int getUserVoteCount() { return userVoteCount; }
		public void setUserVoteCount(int userVoteCount) { this.userVoteCount = userVoteCount; }
	}

	public static class VotesOnMyTrapsStatistics
	{
		private int numVotes;

		public int getNumVotes() { return numVotes; }
		public void setNumVotes(int numVotes) { this.numVotes = numVotes; }
	}

	private final TrapStatistics trapStatistics = new TrapStatistics();
	private final MyVoteStatistics myVoteStatistics = new MyVoteStatistics();
	private final VotesOnMyTrapsStatistics votesOnMyTrapsStatistics = new VotesOnMyTrapsStatistics();

	public TrapStatistics getTrapStatistics() { return trapStatistics; }
	public MyVoteStatistics getMyVoteStatistics() { return myVoteStatistics; }
	public VotesOnMyTrapsStatistics getVotesOnMyTrapsStatistics() { return votesOnMyTrapsStatistics; }
}
