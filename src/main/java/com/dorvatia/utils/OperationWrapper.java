package com.dorvatia.utils;

import com.dorvatia.entity.OperationType;
import com.dorvatia.entity.ProfileResult;

import java.util.List;

/**
 * An operation ready for display, built by OperationUtils.formatOperation. Values and result are
 * padded so their digits line up: "#" is an empty pad cell and "$" an invisible decimal point.
 * Held in memory only.
 */
public class OperationWrapper {

    /**
     * Id of the Operation content, used for analytics and as the suffix of the ProfileResult id.
     */
    private Long contentId;

    private OperationType type;

    private List<String> values;

    private String result;

    /**
     * Intermediate rows, or null when the operation has none.
     */
    private List<String> subresults;

    /**
     * Division remainder, or null.
     */
    private String leftOver;

    /**
     * Widest of the values, result, subresults and leftover, in characters.
     */
    private int maxSize;

    /**
     * Answer stored for the current profile, or null when it has none.
     */
    private ProfileResult profileResult;

    public Long getContentId() {
        return contentId;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public OperationType getType() {
        return type;
    }

    public void setType(OperationType type) {
        this.type = type;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<String> getSubresults() {
        return subresults;
    }

    public void setSubresults(List<String> subresults) {
        this.subresults = subresults;
    }

    public String getLeftOver() {
        return leftOver;
    }

    public void setLeftOver(String leftOver) {
        this.leftOver = leftOver;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public ProfileResult getProfileResult() {
        return profileResult;
    }

    public void setProfileResult(ProfileResult profileResult) {
        this.profileResult = profileResult;
    }
}
