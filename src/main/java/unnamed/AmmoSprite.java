/*
 * Places an ammo pickup sprite in the world and, when the player reaches it, marks it spent, sets
 * a shared knock-back direction, plays feedback and refills the gun to six shots. spawn must run
 * first, because onHit reads the sprite's position.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public final class AmmoSprite extends SpriteActor
{
    public final void spawn( int x, int y, int z, Object data )
    {
        try {
            // The player is built once and reused, so the sheet in data only matters on the first
            // spawn; if data is not a SpriteSheet, the cast throws and the catch below leaves the
            // actor inactive.
            if( this.sprite == null ) this.sprite = new AnimationPlayer( (SpriteSheet)data, 25, 0 );
            this.sprite.scale = 25;
            this.sprite.play("ammo", 0);
            z += 20;
            this.sprite.setPosition( x, y, z, 0 );
            this.active = true;
            this.exploded = false;
            
            this.timer = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void onHit( CaveGame game )
    {
        this.exploded = true;
        SpriteActor.shotVelocity.x = game.velocity.x;
        SpriteActor.shotVelocity.y = game.velocity.y;
        SpriteActor.shotVelocity.normalize();
        SpriteActor.shotVelocity.setSpeed( Fixed.ONE*8 );
        // Shifting the unit-speed vector by 8 weights travel direction heavily against the
        // camera-to-sprite offset added next, before the sum is normalized.
        SpriteActor.shotVelocity.x <<= 8;
        SpriteActor.shotVelocity.y <<= 8;
        SpriteActor.shotVelocity.x += game.camera.originX - this.sprite.x;
        SpriteActor.shotVelocity.y += game.camera.originY - this.sprite.y;
        SpriteActor.shotVelocity.normalize();
        game.updateLivesText();
        if (WagonsMIDlet.vibraEnabled) MIDletTemplate.vibrate(200);
        if (WagonsMIDlet.soundEnabled) Sound.play();
        game.ammo = 6;
        game.gunActive = true;
    }
}
