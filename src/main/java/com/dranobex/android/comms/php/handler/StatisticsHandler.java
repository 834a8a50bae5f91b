/*
 * Builds a UserStatistics object from SAX parse events. Start tags for "reported", "my_trap_votes"
 * and "votes_on_my_traps" pick which nested statistics section receives numbers, and "count" and
 * "Y" start tags open a fresh text buffer. The matching end tags parse that buffer as an integer
 * and store it in the open section. "reported" and "my_trap_votes" are cleared again on their end
 * tags. Callers read the result through getUserStatistics once parsing is done.
 */
package com.dranobex.android.comms.php.handler;

import com.dranobex.android.comms.StatisticsListener;
import com.dranobex.android.model.UserStatistics;

import org.xml.sax.Attributes;

public class StatisticsHandler extends DranobexHandler {	
	private StatisticsListener listener;
	
	private UserStatistics userStatistics;
	
	private UserStatistics.TrapStatistics trapStatistics;
	private UserStatistics.MyVoteStatistics myVoteStatistics;
	private UserStatistics.VotesOnMyTrapsStatistics votesOnMyTrapsStatistics;
	
	public StatisticsHandler(StatisticsListener listener) {
		super(listener);
		this.listener = listener;
		userStatistics = new UserStatistics();
	}
	
	@Override
	protected void onEndElement(String uri, String localName, String qName) {
		if ("count".equals(localName)) {
			// Integer.valueOf throws NumberFormatException when the collected text is empty or not
			// a plain integer.
			int count = Integer.valueOf(buffer.toString());
			
			// trapStatistics is checked first, so if both sections were open at once the count
			// would go to the trap report count.
			if (trapStatistics != null) {
				trapStatistics.setTrapReportCount(count);
			} else if (myVoteStatistics != null) {
				myVoteStatistics.setUserVoteCount(count);
			}
			
			buffer = null;
		} else if ("Y".equals(localName)) {
			// A "Y" value is stored only while a votes_on_my_traps section has been opened.
			int count = Integer.valueOf(buffer.toString());
			
			if (votesOnMyTrapsStatistics != null) {
				votesOnMyTrapsStatistics.setNumVotes(count);
			}
		} else if ("reported".equals(localName)) {
			trapStatistics = null;
		} else if ("my_trap_votes".equals(localName)) {
			myVoteStatistics = null;
		}
	}

	@Override
	protected void onStartElement(String uri, String localName,
			String qName, Attributes attributes) {
		
		if ("reported".equals(localName)) {
			trapStatistics = userStatistics.getTrapStatistics();
		} else if ("my_trap_votes".equals(localName)) {
			myVoteStatistics = userStatistics.getMyVoteStatistics();
		} else if ("votes_on_my_traps".equals(localName)) {
			votesOnMyTrapsStatistics = userStatistics.getVotesOnMyTrapsStatistics();
		} else if ("count".equals(localName)) {
			buffer = new StringBuilder();
		} else if ("Y".equals(localName)) {
			buffer = new StringBuilder();
		}

	}

	public UserStatistics getUserStatistics() {
		return userStatistics;
	}
	
}
