// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, served only by JitPack):
// the listener of a showcase, with the members the app calls.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
