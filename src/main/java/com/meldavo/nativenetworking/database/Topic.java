/*
 * Holds a topic name with an integer score and orders topics by that score. It converts topics to
 * and from a comma-separated text form and maps the score to a localized priority label.
 */
package com.meldavo.nativenetworking.database;

import com.meldavo.LocalizationManager;

public class Topic implements Comparable {
    private String name;
    private Integer score;
    public Topic(String name, int score) {
        this.name = name;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public Integer getScore() {
        return score;
    }

    /**
     * Orders topics by ascending score: comparing a topic scored 30 with one scored 60 returns -1.
     * Any object that is not a Topic compares as equal.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof Topic) {
            Topic otherTopic = (Topic) another;
            if (otherTopic.getScore() > score) {
                return -1;
            } else if(otherTopic.getScore() < score) {
                return 1;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Expects text in the form name,score and uses only the first two comma pieces. A missing
     * score throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
     * NumberFormatException.
     */
    public static Topic getTopicFromString(String withCommaSeparatedScores) throws Exception{
        String[] topics =  withCommaSeparatedScores.split(",");
        String name = topics[0];
        Integer score = Integer.valueOf(topics[1]);
        return new Topic(name, score);
    }

    @Override
    public String toString() {
        // Produces name,score followed by a trailing bar.
        return name + "," + String.valueOf(score) + "|";
    }

    /**
     * Maps the score into bands: below 25 low, 25 to 49 medium, 50 to 74 high, and 75 or above
     * very_high. For example, 50 gives high and a negative score gives low.
     */
    public String getPriorityString() {
        if (score < 25) {
            return LocalizationManager.getString("low");
        } else if (score < 50) {
            return LocalizationManager.getString("medium");
        } else if (score < 75) {
            return LocalizationManager.getString("high");
        } else {
            return LocalizationManager.getString("very_high");
        }
    }
}
