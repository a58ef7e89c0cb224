/*
 * Plain data holder for one member entry of a group: an email, the group id, three dates and a
 * deleted flag, each with a getter and setter and no checks.
 */
package dk.gartania.madplan.android.pojo;

public class FamilyMember {

    /**
     * The fields have package access, so classes in this package can read and write them without
     * going through the accessors.
     */
    String memberEmail;

    long groupId;

    /**
     * The dates stay as strings, so no parsing or format check happens here.
     */
    String invitationDate;

    String joinDate;

    String deletionDate;

    int deleted;

    public int getDeleted() {
        return deleted;
    }

    public String getDeletionDate() {
        return deletionDate;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getInvitationDate() {
        return invitationDate;
    }

    public String getJoinDate() {
        return joinDate;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDeletionDate(String deletionDate) {
        this.deletionDate = deletionDate;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setInvitationDate(String invitationDate) {
        this.invitationDate = invitationDate;
    }

    public void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

}
