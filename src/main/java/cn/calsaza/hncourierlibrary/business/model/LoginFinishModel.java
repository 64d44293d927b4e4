package cn.calsaza.hncourierlibrary.business.model;

/**
 * What the page hands appLoginFinish: the courier's numeric passport.
 */
public class LoginFinishModel {

    public String passport;
}
