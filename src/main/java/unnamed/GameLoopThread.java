/*
 * Drives a GameCanvas at about one frame per 60 ms until its running flag drops: applies held and
 * released keys, and while not paused plays sounds, steps shots, moves the camera, brings the
 * wrapping offscreen buffer up to the camera by drawing only exposed strips, and updates units;
 * then it paints synchronously and counts down state timers and stat thresholds. When the loop
 * ends it frees the canvas data, advances the stage after a win and hands control back to the
 * midlet.
 */
package unnamed;

class GameLoopThread extends Thread {
    private final GameCanvas canvas;
    private final midlet app;

    GameLoopThread(GameCanvas canvas, midlet app) {
        this.canvas = canvas;
        this.app = app;
    }

    public void run() {
        long frameStart = System.currentTimeMillis();
        while (this.canvas.running) {
            try {
                // Sleeps what is left of 60 ms since the last frame start; e.g. a 25 ms frame
                // sleeps 35 ms, a slower one 0.
                Thread.sleep(Math.max(0L, Math.min(60L,  60L - System.currentTimeMillis() + frameStart)));
            } catch (Exception e) {
            }

            frameStart = System.currentTimeMillis();
            // A hidden canvas gets no input, update or paint.
            if (this.canvas.inactive) {
                continue;
            }

            // Held keys repeat every frame; forceRedraw alone runs a forced re-check.
            if (this.canvas.keyDown || this.canvas.forceRedraw) {
                this.canvas.handleInput(this.canvas.heldKey, this.canvas.forceRedraw);
            }

            if (this.canvas.keyReleasePending) {
                this.canvas.handleKeyRelease();
            }

            if (!this.canvas.suspended) {
                this.canvas.playPendingSound();
                this.canvas.updateShots();
                this.canvas.updateCamera();
                if (!this.canvas.fullRedraw) {
                    // Redraw only the strips that scrolled into the wrapping offscreen buffer.
                    int dx = this.canvas.scrollX - this.canvas.scrollBaseX;
                    int more = 1;
                    int rest = 0;
                    if (dx != 0) {
                        do {
                            if (more == 0) {
                                break;
                            }
                            // Moving right: the new columns are drawn at the seam in two pieces
                            // split at scrollFracY. A strip passing the buffer's right edge is
                            // split; e.g. viewWidth 128, scrollFracX 120 and dx 10 draw 8 columns,
                            // wrap the seam to 0, then draw the remaining 2.
                            if (dx > 0) {
                                if (this.canvas.scrollFracX + dx > this.canvas.viewWidth) {
                                    rest = dx - (this.canvas.viewWidth - this.canvas.scrollFracX);
                                    dx = this.canvas.viewWidth - this.canvas.scrollFracX;
                                } else {
                                    more = 0;
                                }

                                this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + this.canvas.viewWidth, this.canvas.scrollBaseY + this.canvas.viewHeight - this.canvas.scrollFracY, this.canvas.scrollFracX, 0, dx, this.canvas.scrollFracY);
                                this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + this.canvas.viewWidth, this.canvas.scrollBaseY, this.canvas.scrollFracX, this.canvas.scrollFracY, dx, this.canvas.viewHeight - this.canvas.scrollFracY);
                                this.canvas.scrollFracX += dx;
                                if (this.canvas.scrollFracX == this.canvas.viewWidth) {
                                    this.canvas.scrollFracX = 0;
                                }
                            } else {
                                // Moving left: the seam moves back first and the columns are drawn
                                // there; with the seam at 0 it wraps to viewWidth and takes the
                                // whole step at once.
                                if (this.canvas.scrollFracX + dx < 0) {
                                    rest = dx + this.canvas.scrollFracX;
                                    dx = -this.canvas.scrollFracX;
                                    if (dx == 0) {
                                        this.canvas.scrollFracX += this.canvas.viewWidth;
                                        dx = rest;
                                        more = 0;
                                    }
                                } else {
                                    more = 0;
                                }

                                this.canvas.scrollFracX += dx;
                                if (dx < 0) {
                                    this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + dx, this.canvas.scrollBaseY + this.canvas.viewHeight - this.canvas.scrollFracY, this.canvas.scrollFracX, 0, -dx, this.canvas.scrollFracY);
                                    this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + dx, this.canvas.scrollBaseY, this.canvas.scrollFracX, this.canvas.scrollFracY, -dx, this.canvas.viewHeight - this.canvas.scrollFracY);
                                }
                            }
                            // The buffer now holds this much more of the camera move.
                            this.canvas.scrollBaseX += dx;
                            if (more != 0) {
                                dx = rest;
                            }
                        } while (dx != 0);
                    }

                    int dy = this.canvas.scrollY - this.canvas.scrollBaseY;
                    if (dy != 0) {
                        int moreY = 1;
                        do {
                            if (moreY == 0) {
                                break;
                            }
                            // Vertical scrolling mirrors the horizontal case, with each strip
                            // split at scrollFracX.
                            if (dy > 0) {
                                if (this.canvas.scrollFracY + dy > this.canvas.viewHeight) {
                                    rest = dy - (this.canvas.viewHeight - this.canvas.scrollFracY);
                                    dy = this.canvas.viewHeight - this.canvas.scrollFracY;
                                } else {
                                    moreY = 0;
                                }

                                this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + this.canvas.viewWidth - this.canvas.scrollFracX, this.canvas.scrollBaseY + this.canvas.viewHeight, 0, this.canvas.scrollFracY, this.canvas.scrollFracX, dy);
                                this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX, this.canvas.scrollBaseY + this.canvas.viewHeight, this.canvas.scrollFracX, this.canvas.scrollFracY, this.canvas.viewWidth - this.canvas.scrollFracX, dy);
                                this.canvas.scrollFracY += dy;
                                if (this.canvas.scrollFracY == this.canvas.viewHeight) {
                                    this.canvas.scrollFracY = 0;
                                }
                            } else {
                                if (this.canvas.scrollFracY + dy < 0) {
                                    rest = dy + this.canvas.scrollFracY;
                                    dy = -this.canvas.scrollFracY;
                                    if (dy == 0) {
                                        this.canvas.scrollFracY += this.canvas.viewHeight;
                                        dy = rest;
                                        moreY = 0;
                                    }
                                } else {
                                    moreY = 0;
                                }

                                this.canvas.scrollFracY += dy;
                                if (dy < 0) {
                                    this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX + this.canvas.viewWidth - this.canvas.scrollFracX, this.canvas.scrollBaseY + dy, 0, this.canvas.scrollFracY, this.canvas.scrollFracX, -dy);
                                    this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX, this.canvas.scrollBaseY + dy, this.canvas.scrollFracX, this.canvas.scrollFracY, this.canvas.viewWidth - this.canvas.scrollFracX, -dy);
                                }
                            }
                            this.canvas.scrollBaseY += dy;
                            if (moreY != 0) {
                                dy = rest;
                            }
                        } while (dy != 0);
                    }
                } else {
                    // Full redraw: keepScroll chooses between jumping the buffer to the new camera
                    // and keeping the camera where the buffer already is.
                    if (this.canvas.keepScroll) {
                        this.canvas.scrollBaseX = this.canvas.scrollX;
                        this.canvas.scrollBaseY = this.canvas.scrollY;
                    } else {
                        this.canvas.scrollX = this.canvas.scrollBaseX;
                        this.canvas.scrollY = this.canvas.scrollBaseY;
                    }

                    this.canvas.keepScroll = true;
                    // The whole view is redrawn and the seam reset to 0, 0.
                    this.canvas.drawMap(this.canvas.offscreenGraphics, this.canvas.scrollBaseX, this.canvas.scrollBaseY, 0, 0, this.canvas.viewWidth, this.canvas.viewHeight);
                    this.canvas.scrollFracX = 0;
                    this.canvas.scrollFracY = 0;
                    this.canvas.fullRedraw = false;
                }

                if (this.canvas.state == 0) {
                    // Tile changes can alter which units and markers show, so both are rebuilt
                    // before units move.
                    if (this.canvas.needLayoutRebuild) {
                        this.canvas.refreshActiveUnits();
                        this.canvas.updateItemVisibility();
                        this.canvas.needLayoutRebuild = false;
                    }

                    this.canvas.updateUnits();
                }
            }

            // serviceRepaints waits until paint has run, so painting finishes before the next
            // frame's updates.
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // Timers and thresholds stop while paused.
            if (this.canvas.suspended) {
                continue;
            }

            // State 2 lasts 21 frames, counting from 20 to -1; at 17, 15, 12 and 10 the unit's
            // target tiles are set, alternating between its two types and ending on the one for
            // its current flag 64. With flag 64 clear, 17 and 12 write params[3k + 3], 15 and 10
            // params[3k + 2].
            if (this.canvas.state == 2) {
                --this.canvas.stateTimer;
                if (this.canvas.stateTimer == 10 || this.canvas.stateTimer == 15 || this.canvas.stateTimer == 17 || this.canvas.stateTimer == 12) {
                    if (this.canvas.focusUnit >= 0 && GameCanvas.units[this.canvas.focusUnit].type == 1) {
                        boolean leverOn = GameCanvas.hasFlag(GameCanvas.units[this.canvas.focusUnit].flags, 64);
                        if (this.canvas.stateTimer == 17 || this.canvas.stateTimer == 12) {
                            leverOn = !leverOn;
                        }

                        int count = GameCanvas.units[this.canvas.focusUnit].params[0];
                        int offset = 0;
                        if (leverOn) {
                            ++offset;
                        }

                        for (int k = 0; k < count; ++k) {
                            GameCanvas.tileTypes[GameCanvas.units[this.canvas.focusUnit].params[3 * k + 1]] = (byte) GameCanvas.units[this.canvas.focusUnit].params[3 * k + 2 + offset];
                        }
                    }

                    this.canvas.forceRedraw = true;
                    this.canvas.fullRedraw = true;
                }

                if (this.canvas.stateTimer < 0) {
                    this.canvas.state = 0;
                    this.canvas.forceRedraw = true;
                    this.canvas.fullRedraw = true;
                    this.canvas.hudDirty = true;
                    this.canvas.focusUnit = -1;
                }
            }

            // State 3 ends when its timer runs out, 40 frames for a text page.
            if (this.canvas.state == 3) {
                --this.canvas.stateTimer;
                if (this.canvas.stateTimer < 0) {
                    this.canvas.state = 0;
                    this.canvas.forceRedraw = true;
                    this.canvas.fullRedraw = true;
                }
            }

            // A negative value becomes 125, so the check below still opens the stat screen and
            // keeps 25.
            if (GameCanvas.playerStats[0] < 0) {
                GameCanvas.playerStats[0] = 125;
            }

            // Reaching 100 opens the stat screen with a bonus and keeps the remainder; e.g. 103
            // keeps 3.
            if (GameCanvas.playerStats[0] >= 100) {
                this.canvas.bonusReady = true;
                GameCanvas.playerStats[0] %= 100;
                this.canvas.state = 4;
                this.canvas.keyDown = false;
            }

            if (this.canvas.flashTimer > 0) {
                --this.canvas.flashTimer;
            }

            // The first frame is drawn and then paused, so play starts behind the pause overlay.
            if (this.canvas.firstFrame) {
                this.canvas.firstFrame = false;
                this.canvas.suspended = true;
            }
        }

        // Runs once after the loop; the statics are released before the next screen is shown.
        this.canvas.releaseResources();
        midlet.nextStage = false;
        // With helpOpen set the stage is not advanced. Past the last stage, unlocked resets to
        // 0.
        if (!this.canvas.helpOpen && this.canvas.gameWon) {
            midlet.level++;
            midlet.nextStage = true;
            if (midlet.level > midlet.stageCount) {
                midlet.unlocked = 0;
                midlet.nextStage = false;
            }

            midlet.saveSettings();
        }

        this.app.showScreen(1);
    }
}
