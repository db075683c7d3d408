/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

public abstract class AIRobotBase {
}
